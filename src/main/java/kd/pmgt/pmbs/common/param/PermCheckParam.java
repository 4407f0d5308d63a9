/*
 * What a download URL is checked against before the file is handed out: the form, the app and the
 * permission item the user must hold.
 */
package kd.pmgt.pmbs.common.param;

public class PermCheckParam {

    private final String url;
    private final String formId;
    private final String appId;
    private final String permItemId;

    public PermCheckParam(String url, String formId, String appId, String permItemId) {
        this.url = url;
        this.formId = formId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }
}
