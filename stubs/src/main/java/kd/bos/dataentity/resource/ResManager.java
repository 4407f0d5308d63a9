// Stand-in for the host platform's ResManager: returns the given text (this host has one language).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
