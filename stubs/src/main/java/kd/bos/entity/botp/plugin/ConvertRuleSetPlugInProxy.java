// Stand-in for the host platform's ConvertRuleSetPlugInProxy: the conversion-rule plug-ins of a link set. This host runs no conversion engine, so the function types pass on unchanged.
package kd.bos.entity.botp.plugin;

import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;

public class ConvertRuleSetPlugInProxy {

    public ConvertRuleSetPlugInProxy(List<CRPlugin> plugins) {
    }

    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType) {
    }

    public void fireLoadFuncTypes(LoadFuncTypesEventArgs args) {
    }
}
