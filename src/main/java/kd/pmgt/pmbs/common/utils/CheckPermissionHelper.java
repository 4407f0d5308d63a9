/*
 * Registers what a generated file's download URL is checked against (form, app and permission
 * item), so that only users holding that permission may fetch the file.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.pmgt.pmbs.common.param.PermCheckParam;

public class CheckPermissionHelper {

    private static final Map<String, PermCheckParam> FILE_URL_PERM_CHECK_PARAMS = new ConcurrentHashMap<>();

    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        FILE_URL_PERM_CHECK_PARAMS.put(param.getUrl(), param);
    }
}
