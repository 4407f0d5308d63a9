/*
 * Shared logic of the contract item ledgers: the completion state of the tasks that contract items
 * name as their pay or collection node.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;

public class ContractPayItemHelper {

    private static final BigDecimal FULL_PERCENT = new BigDecimal(100);

    /**
     * Completion states of the items' nodes, keyed by node-setting source and then by node pk. A
     * task node (pmpt_task) is complete when the latest version of its task is at 100 percent, else
     * incomplete. The task source has an entry only when an item names a task node.
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] contractPayItems) {
        Map<String, Map<Object, String>> srcObjCompleteMap = new HashMap<>(4);
        String taskSource = NodeSettingSourceEnum.PMBS_TASK.getValue();
        Set<Object> taskIds = new HashSet<>(16);
        for (DynamicObject contractPayItem : contractPayItems) {
            DynamicObject nodeSetting = contractPayItem.getDynamicObject("nodesetting");
            if (nodeSetting != null && taskSource.equals(contractPayItem.getString("nodesettingsource"))) {
                taskIds.add(nodeSetting.getPkValue());
            }
        }
        if (taskIds.isEmpty()) {
            return srcObjCompleteMap;
        }
        Map<Object, String> taskCompleteMap = new HashMap<>(taskIds.size());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskSource, "id, sourcetask",
                new QFilter[]{new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            DynamicObject latest = BusinessDataServiceHelper.loadSingle(taskSource, "percent", new QFilter[]{
                    new QFilter("sourcetask", "=", task.getLong("sourcetask")), new QFilter("islatest", "=", DefaultEnum.YES.getValue())});
            boolean complete = latest != null && latest.getBigDecimal("percent").compareTo(FULL_PERCENT) >= 0;
            taskCompleteMap.put(task.getPkValue(), complete ? TaskCompleteStateEnum.COMPLETE.getValue()
                    : TaskCompleteStateEnum.INCOMPLETE.getValue());
        }
        srcObjCompleteMap.put(taskSource, taskCompleteMap);
        return srcObjCompleteMap;
    }
}
