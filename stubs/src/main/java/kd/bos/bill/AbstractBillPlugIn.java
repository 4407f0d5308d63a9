// Stand-in for the host platform's AbstractBillPlugIn: the base of bill (and base data) edit plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
