/*
 * Declares a deprecated, empty subclass of the host's AbstractFormPlugin that adds nothing of its own.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AbstractPmbsFormPlugin
        extends AbstractFormPlugin {

}
