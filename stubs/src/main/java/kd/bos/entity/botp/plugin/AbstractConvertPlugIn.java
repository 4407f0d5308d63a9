// Stand-in for the host platform's AbstractConvertPlugIn: a conversion rule's plug-in; the conversion runtime gives it the target type and raises afterConvert.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    /** Raised once the target bills are built from the source rows. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
