// Stand-in for the lock settings service ("lock_settings"): answers getLong from the values the
// run sets. The host registers it.
package host;

import com.android.internal.widget.ILockSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LockSettingsStandIn extends ILockSettings.Default {
    public static final Map<String, Long> VALUES = new ConcurrentHashMap<>();

    @Override
    public long getLong(String key, long defaultValue, int userId) {
        return VALUES.getOrDefault(key, defaultValue);
    }
}
