/*
 * Resolves the app's managers and engine from a fixed list of classes, so callers share one
 * instance per class instead of constructing their own.
 */
package core

import app.pat.BatteryHealthMonitor
import app.pat.DevModeManager
import app.pat.DvsTokenManager
import app.pat.StorageManager
import app.services.DeviceConfigManager
import scoring.ScoringEngine

/**
 * Returns the singleton that the class's own instance holds, creating it on first use.
 */
@Suppress("UNCHECKED_CAST")
fun <T> provide(type: Class<T>): T = when (type) {
    // Each branch reuses the companion's instance, or builds one and stores it there; once that is
    // set back to null, the next call builds a fresh one. Any class not listed throws.
    DeviceConfigManager::class.java -> DeviceConfigManager.instance ?: DeviceConfigManager().also { DeviceConfigManager.instance = it }
    StorageManager::class.java -> StorageManager.instance ?: StorageManager().also { StorageManager.instance = it }
    DevModeManager::class.java -> DevModeManager.instance ?: DevModeManager().also { DevModeManager.instance = it }
    BatteryHealthMonitor::class.java -> BatteryHealthMonitor.instance ?: BatteryHealthMonitor().also { BatteryHealthMonitor.instance = it }
    DvsTokenManager::class.java -> DvsTokenManager.instance ?: DvsTokenManager().also { DvsTokenManager.instance = it }
    ScoringEngine::class.java -> ScoringEngine.instance ?: ScoringEngine().also { ScoringEngine.instance = it }
    else -> throw IllegalArgumentException("no instance for ${type.name}")
} as T
