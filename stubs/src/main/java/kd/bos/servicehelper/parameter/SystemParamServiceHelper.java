// Stand-in for the host platform's SystemParamServiceHelper: reads an application's parameters and an org's system parameters from the stand-in's registries (Host.appParameter, Host.systemParameter).
package kd.bos.servicehelper.parameter;

import kd.bos.standin.Host;

public class SystemParamServiceHelper {

    /** The value of the app parameter key of the application appNumber, or null when it is not set. */
    public static Object getAppParameter(String appNumber, String key) {
        return Host.appParameterOf(appNumber, key);
    }

    /** The value of the system parameter key of the application appNumber for the org, or null when it is not set. */
    public static Object getSystemParameter(String appNumber, long orgId, String key) {
        return Host.systemParameterOf(appNumber, orgId, key);
    }
}
