// Stand-in for the host platform's LinkSetElement: an entity's link set (its conversion-rule plug-ins).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;

public class LinkSetElement {

    private final List<CRPlugin> convRulePlugIns = new ArrayList<>();

    public List<CRPlugin> getConvRulePlugIns() {
        return convRulePlugIns;
    }
}
