package com.samsung.android.privateaccesstokens.data.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * A wrapper of SharedPreferences, just a simple wrapper of in-house publicPrefKeys. Use it only
 * when Context of {@link #getMInHousePref()} is called is CE status and non-direct-boot.
 *
 * <p>NOTICE:
 * For publicPrefKeys which stored into DE place, use DESharedPreferenceWrapper.
 */
public final class CESharedPreferenceWrapper extends SharedPreferenceWrapper {
    private final SharedPreferences mInHousePref;

    /** Constructor of CESharedPreferenceWrapper */
    public CESharedPreferenceWrapper(Context context) {
        // Opens the preference file through the given context as is; credential-encrypted storage
        // can only be read once the user has unlocked, so this wrapper suits non-direct-boot code.
        super(context);
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(IN_HOUSE_PREF_NAME, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        mInHousePref = sharedPreferences;
    }

    @Override
    public SharedPreferences getMInHousePref() {
        return mInHousePref;
    }
}
