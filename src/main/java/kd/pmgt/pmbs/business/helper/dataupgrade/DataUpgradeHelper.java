/*
 * Upgrades the document data of projects: the attachments of a project's bills become the project's
 * documents. An attachment (bos_attachment) names the bill it belongs to (billtype: the bill's entity,
 * billid: its id); one that has no project yet takes its bill's project (a bill without a project field has
 * none) when that is one of the chosen projects. Each attachment changed gives a result row.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataUpgradeHelper {

    /**
     * 修复项目文档数据：所选项目的单据附件归入项目文档，返回每个归入的附件一行。
     */
    public static List<ExcelUtil.ExcelVo> updateProjectDocData(List<Long> projectIds) {
        List<ExcelUtil.ExcelVo> results = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject attachment : BusinessDataServiceHelper.load("bos_attachment", "name, billtype, billid, project", new QFilter[0])) {
            String billType = attachment.getString("billtype");
            if (attachment.getDynamicObject("project") != null || StringUtils.isBlank(billType)) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(attachment.get("billid"), billType);
            DynamicObject project = bill == null || !bill.containsProperty("project") ? null : bill.getDynamicObject("project");
            if (project != null && projectIds.contains(project.getLong("id"))) {
                attachment.set("project", project);
                changed.add(attachment);
                results.add(new ExcelUtil.ExcelVo(project.getString("name"), billType, bill.getString("billno"),
                        attachment.getString("name")));
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return results;
    }
}
