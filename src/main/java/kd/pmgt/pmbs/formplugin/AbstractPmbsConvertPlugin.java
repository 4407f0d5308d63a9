/*
 * Declares a deprecated, empty subclass of the host's AbstractConvertPlugIn that adds nothing of its own.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AbstractPmbsConvertPlugin
        extends AbstractConvertPlugIn {

}
