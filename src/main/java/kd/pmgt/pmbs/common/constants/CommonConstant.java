/*
 * Constants shared by the plug-ins.
 */
package kd.pmgt.pmbs.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members, and UPDATE_OPERATES is unmodifiable, so its operations can change
 * only in its literal.
 */
public class CommonConstant {

    /**
     * 修改数据的操作
     */
    public static final List<String> UPDATE_OPERATES = Collections.unmodifiableList(Arrays.asList(
            "new", "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    /**
     * Private, so the class is never instantiated.
     */
    private CommonConstant() {
    }
}
