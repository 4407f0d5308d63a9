// Stand-in for the host platform's kd.bos.ksql.util.StringUtil: text checks.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
