// Stand-in for the host platform's StringUtil: text checks.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
