/*
 * Reads the parameters of the project's applications from the host's parameter service.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /**
     * The value of the app parameter key of the application appNumber (e.g. "pmct"), or null when it is not set.
     */
    public static Object getAppParameter(String key, String appNumber) {
        return SystemParamServiceHelper.getAppParameter(appNumber, key);
    }

    /**
     * The value of the system parameter key of the application appNumber for the org, or null when it is not set.
     */
    public static Object getSystemParameter(String key, String appNumber, long orgId) {
        return SystemParamServiceHelper.getSystemParameter(appNumber, orgId, key);
    }
}
