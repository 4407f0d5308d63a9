// Stand-in host's conversion runtime (push): builds target bills from source records by one of the project's conversion rules (classpath convertrules/ID.json) and raises its plug-ins' afterConvert.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * A rule names its "source" and "target" entities, its "plugins", the "header" fields (target field: source
 * field, from a bill's first source record), the target "entry" and its "entryfields" (one row per source
 * record), and optionally "groupby": a source field whose values split the records into one bill each.
 */
public final class Conversion {

    private Conversion() {
    }

    /** The target bills (new, each with its id) built from those source records. */
    public static List<DynamicObject> push(String ruleId, Object[] sourcePks) {
        FormMeta rule = Metadata.rule(ruleId);
        if (rule == null) {
            throw new IllegalArgumentException("No conversion rule " + ruleId);
        }
        String target = rule.getString("target");
        String groupBy = rule.getString("groupby");
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (Object pk : sourcePks) {
            DynamicObject source = Store.find(rule.getString("source"), pk);
            String key = groupBy == null ? "" : String.valueOf(Query.values(source, groupBy).get(0));
            groups.computeIfAbsent(key, name -> new ArrayList<>()).add(source);
        }
        MainEntityType targetType = Metadata.entityType(target);
        FormMeta targetMeta = Metadata.form(target);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = new DynamicObject(targetType);
            if (targetMeta != null) {
                targetMeta.getDefaults().forEach(bill::set);
            }
            bill.set("id", Store.newId());
            rule.stringMap("header").forEach((field, from) -> bill.set(field, group.get(0).get(from)));
            for (DynamicObject source : group) {
                DynamicObject row = bill.getDynamicObjectCollection(rule.getString("entry")).addNew();
                rule.stringMap("entryfields").forEach((field, from) -> row.set(field, source.get(from)));
            }
            targets.add(target, new ExtendedDataEntity(bill));
            bills.add(bill);
        }
        AfterConvertEventArgs args = new AfterConvertEventArgs(targets);
        for (String className : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setTgtMainType(targetType);
                plugin.afterConvert(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        return bills;
    }
}
