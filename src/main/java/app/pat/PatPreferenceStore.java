/*
 * Holds the current Rule alongside a preferences wrapper, plus a Gson that GsonProvider creates
 * the first time jsonCache is read.
 */
package app.pat;

import base.BaseContextHolder;

import com.samsung.android.privateaccesstokens.data.Rule;
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PatPreferenceStore extends BaseContextHolder  {

    public Rule rule;
    /**
     * Field initialisers run before the constructor body, so getContext is already called during
     * construction.
     */
    public final DESharedPreferenceWrapper preferences = new DESharedPreferenceWrapper(getContext());
    // Gson instance created on first use.
    public final Lazy jsonCache;

    public PatPreferenceStore() {
        jsonCache = LazyKt.lazy(GsonProvider.PREFERENCE_GSON);
    }

    public static PatPreferenceStore instance;
}
