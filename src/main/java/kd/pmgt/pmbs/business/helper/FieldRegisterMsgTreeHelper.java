/*
 * The message variables of budget control registration: each tab of msgtabap edits one message text,
 * and a picked variable is appended to that text as {Variable}.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class FieldRegisterMsgTreeHelper {

    private static final Map<String, String> TAB_TEXTS = new HashMap<>();

    static {
        TAB_TEXTS.put("occupyweektab", "occupyweektext");
        TAB_TEXTS.put("occupystrongtab", "occupystrongtext");
        TAB_TEXTS.put("usageweektab", "usageweektext");
        TAB_TEXTS.put("usagestrongtab", "usagestrongtext");
    }

    /**
     * The text field the tab edits, or null.
     */
    public static String getUpdateText(String msgTabKey) {
        return TAB_TEXTS.get(msgTabKey);
    }

    public static void insertStrToText(IFormView view, String variable, String textKey) {
        if (textKey == null) {
            return;
        }
        Object text = view.getModel().getValue(textKey);
        view.getModel().setValue(textKey, (text == null ? "" : text.toString()) + "{" + variable + "}");
    }
}
