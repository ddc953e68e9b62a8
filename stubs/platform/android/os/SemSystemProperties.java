// Stand-in for the vendor platform's SemSystemProperties: reads Android's system properties,
// which the host (Robolectric) lets a run set.
package android.os;

public class SemSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
