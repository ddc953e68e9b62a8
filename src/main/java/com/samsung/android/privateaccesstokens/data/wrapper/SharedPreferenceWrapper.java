/*
 * Reads and writes boolean, long and string values in one SharedPreferences file, using typed keys
 * that carry both the stored name and the default to return when nothing is stored. Subclasses
 * pick which storage holds the file by implementing getMInHousePref, and every accessor calls it
 * afresh on each read or write. Each value type has a blocking setter that commits and logs the
 * outcome. Each also has an Async setter that hands the write to apply and logs only on non-ship,
 * userdebug or eng builds or when debug logging is on.
 */
package com.samsung.android.privateaccesstokens.data.wrapper;

import provider.ManagerProvider;

import app.debug.DebugConfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SemSystemProperties;
import android.util.Log;

import com.samsung.android.privateaccesstokens.data.Const;

import kotlin.jvm.internal.Intrinsics;

/**
 * A wrapper of {@link android.content.SharedPreferences}, just a simple wrapper of in-house
 * preferences.
 */
public abstract class SharedPreferenceWrapper {

    /**
     * Subclasses open the preference file under this name, so renaming it points them at a
     * different file and values stored under the old name stop being read.
     */
    public static final String IN_HOUSE_PREF_NAME = "PatPref";
    private static final String TAG = "SharedPreferenceWrapper";

    /** Constructor of SharedPreferenceWrapper */
    public SharedPreferenceWrapper(Context context) {
        // The context is only null-checked here; each subclass uses it itself to open the
        // preference file.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final boolean getInHouseBoolean(Const.InHouseSharedPrefKey<Boolean> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Returns the key's default when nothing is stored under its name.
        return getMInHousePref().getBoolean(key.getKey(), key.getDefault());
    }

    @SuppressLint("ApplySharedPref")
    public final void setInHouseBoolean(Const.InHouseSharedPrefKey<Boolean> key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        ManagerProvider.log(
                TAG + ": setInHouseBoolean key=" + key.getKey() + ", value=" + value);
        // commit writes synchronously and reports success as a boolean; the result is only logged,
        // so callers cannot tell that a write failed.
        boolean result = getMInHousePref().edit().putBoolean(key.getKey(), value).commit();
        ManagerProvider.log(TAG + ": setInHouseBoolean with result: " + result);
    }

    public final void setInHouseBooleanAsync(Const.InHouseSharedPrefKey<Boolean> key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // The message is built on every call, even when the build check below leaves it unlogged.
        String msg = TAG + ": setInHouseBooleanAsync key=" + key.getKey() + ", value=" + value;
        // Logged only on non-ship, userdebug or eng builds, or when debug logging is forced
        if ("false".equals(SemSystemProperties.get("ro.product_ship", ""))
                || "userdebug".equals(SemSystemProperties.get("ro.build.type", ""))
                || "eng".equals(SemSystemProperties.get("ro.build.type", ""))
                || DebugConfig.isDebugEnabled) {
            Log.println(Log.INFO, "PAT", msg);
        }
        // apply updates the in-memory values at once and writes to disk later, so no success
        // result is available here.
        getMInHousePref().edit().putBoolean(key.getKey(), value).apply();
    }

    public final long getInHouseLong(Const.InHouseSharedPrefKey<Long> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return getMInHousePref().getLong(key.getKey(), key.getDefault());
    }

    @SuppressLint("ApplySharedPref")
    public final void setInHouseLong(Const.InHouseSharedPrefKey<Long> key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        ManagerProvider.log(TAG + ": setInHouseLong key=" + key.getKey() + ", value=" + value);
        // Same blocking pattern as setInHouseBoolean: the write finishes before this returns, and
        // a false result is logged but not passed on.
        boolean result = getMInHousePref().edit().putLong(key.getKey(), value).commit();
        ManagerProvider.log(TAG + ": setInHouseLong with result: " + result);
    }

    public final void setInHouseLongAsync(Const.InHouseSharedPrefKey<Long> key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        String msg = TAG + ": setInHouseLongAsync key=" + key.getKey() + ", value=" + value;
        // Logged only on non-ship, userdebug or eng builds, or when debug logging is forced
        if ("false".equals(SemSystemProperties.get("ro.product_ship", ""))
                || "userdebug".equals(SemSystemProperties.get("ro.build.type", ""))
                || "eng".equals(SemSystemProperties.get("ro.build.type", ""))
                || DebugConfig.isDebugEnabled) {
            Log.println(Log.INFO, "PAT", msg);
        }
        // Queued write; the new value is readable right away, but the disk write may finish after
        // this returns.
        getMInHousePref().edit().putLong(key.getKey(), value).apply();
    }

    public final String getInHouseString(Const.InHouseSharedPrefKey<String> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // When nothing is stored, getString already returns the key's default.
        String value = getMInHousePref().getString(key.getKey(), key.getDefault());
        // If getString yields null, the key's default is used instead; when that default is itself
        // null, null is still returned.
        return value != null ? value : key.getDefault();
    }

    @SuppressLint("ApplySharedPref")
    public final void setInHouseString(Const.InHouseSharedPrefKey<String> key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A null value throws here, before any log line is written or the file is touched.
        Intrinsics.checkNotNullParameter(value, "value");
        ManagerProvider.log(TAG + ": setInHouseString key=" + key.getKey() + ", value=" + value);
        boolean result = getMInHousePref().edit().putString(key.getKey(), value).commit();
        ManagerProvider.log(TAG + ": setInHouseString with result: " + result);
    }

    public final void setInHouseStringAsync(Const.InHouseSharedPrefKey<String> key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        String msg = TAG + ": setInHouseStringAsync key=" + key.getKey() + ", value=" + value;
        // Logged only on non-ship, userdebug or eng builds, or when debug logging is forced
        if ("false".equals(SemSystemProperties.get("ro.product_ship", ""))
                || "userdebug".equals(SemSystemProperties.get("ro.build.type", ""))
                || "eng".equals(SemSystemProperties.get("ro.build.type", ""))
                || DebugConfig.isDebugEnabled) {
            Log.println(Log.INFO, "PAT", msg);
        }
        getMInHousePref().edit().putString(key.getKey(), value).apply();
    }

    /**
     * Supplies the preference file for every accessor above and is called once per read or write;
     * both subclasses return a field set in their constructors, so repeated calls reach the same
     * file.
     */
    public abstract SharedPreferences getMInHousePref();
}
