/*
 * Declares a deprecated, empty subclass of AbstractPmgtBillPlugin that adds nothing of its own.
 */
package kd.pmgt.pmbs.formplugin;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AbstractPmbsBillPlugin
        extends  AbstractPmgtBillPlugin {




}
