// Stand-in for the host platform's ConfigurationUtil: reads a setting (a system property of this machine).
package kd.bos.util;

public class ConfigurationUtil {

    /** The setting as a flag ("true" is true), or null when it is not set. */
    public static Boolean getBoolean(String key) {
        String value = System.getProperty(key);
        return value == null ? null : Boolean.valueOf(value.trim());
    }
}
