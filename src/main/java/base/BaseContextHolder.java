package base;

import android.content.Context;

import app.services.ContextManager;
import core.ContextAware;

/**
 * Gives its subclasses the context of the ContextAware set on them while it holds one, and the
 * application context otherwise.
 */
public class BaseContextHolder {
    public ContextAware contextAware;

    public Context getContext() {
        ContextAware aware = contextAware;
        Context context = aware != null ? aware.getContext() : null;
        return context != null ? context : ContextManager.getInstance().getContext();
    }
}
