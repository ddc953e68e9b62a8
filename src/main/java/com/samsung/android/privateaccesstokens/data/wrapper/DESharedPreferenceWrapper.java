package com.samsung.android.privateaccesstokens.data.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * A wrapper of SharedPreferences, just a simple wrapper of in-house preferences. Use it only when
 * Context of {@link #getMInHousePref()} is called is DE status and direct-boot.
 *
 * <p>NOTICE:
 * For publicPrefKeys which stored into CE place, use CESharedPreferenceWrapper.
 */
public final class DESharedPreferenceWrapper extends SharedPreferenceWrapper {
    private final SharedPreferences mInHousePref;

    /** Constructor of DESharedPreferenceWrapper */
    public DESharedPreferenceWrapper(Context context) {
        super(context);
        // A context already on device-protected storage is used directly; otherwise a
        // device-protected context is created. Either way "PatPref" is read from device-protected
        // storage, which stays reachable during direct boot.
        if(context.isDeviceProtectedStorage()) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(IN_HOUSE_PREF_NAME, Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            mInHousePref = sharedPreferences;
        } else {
            SharedPreferences sharedPreferences =
                    context.createDeviceProtectedStorageContext().getSharedPreferences(
                            IN_HOUSE_PREF_NAME, Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            mInHousePref = sharedPreferences;
        }
    }

    @Override
    public SharedPreferences getMInHousePref() {
        return mInHousePref;
    }
}
