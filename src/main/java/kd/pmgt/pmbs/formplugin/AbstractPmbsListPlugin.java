/*
 * Declares a deprecated, empty subclass of AbstractPmgtListPlugin that adds nothing of its own.
 */
package kd.pmgt.pmbs.formplugin;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AbstractPmbsListPlugin
        extends AbstractPmgtListPlugin {

}
