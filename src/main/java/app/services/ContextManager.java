package app.services;

import android.content.Context;

/**
 * Holds the application context that PatApplication hands over at start.
 */
public final class ContextManager {
    private static final ContextManager instance = new ContextManager();
    private Context context;

    public static ContextManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
