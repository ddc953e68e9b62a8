/*
 * Scores the device by whether an account of one fixed type is registered. It stores the first
 * such account's name in accountName and returns positiveScore when accounts exist and that name
 * is non-empty, otherwise negativeScore, using 0 when the chosen score is null.
 */
package app.score

import android.accounts.AccountManager
import app.services.DeviceConfigManager
import core.provide
import provider.ManagerProvider

internal class AccountScoring : BaseScoring() {
  private val deviceConfig = provide(DeviceConfigManager::class.java)
  /**
   * This is overwritten on every score() call and stays empty when no account of the type exists.
   */
  private var accountName = ""

  override fun score(): Int {
    ManagerProvider.logInfo("SamsungAccountValidationScoring: Start verifying")

    accountName =
      (deviceConfig.accountManager as AccountManager).getAccountsByType(
        "com.osp.app.signin").run {
        if (this.isNotEmpty()) {
          this[0].name
        } else {
          ""
        }
      }

    val isValid = ((deviceConfig.accountManager as AccountManager).getAccountsByType(
      "com.osp.app.signin").isNotEmpty() && accountName != "")


    ManagerProvider.logInfo("SamsungAccountValidationScoring: verified successfully: isValid=$isValid")

    return if (isValid) positiveScore ?: 0 else negativeScore ?: 0
  }
}
