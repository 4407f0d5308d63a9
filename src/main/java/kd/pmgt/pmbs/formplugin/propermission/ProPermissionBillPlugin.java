/*
 * Backs the project-permission bill form. When a new record is created, it fills the organization
 * from a caller parameter. When person separation is switched on, it caches a pattern id. It
 * narrows the user and excluded-project pickers with QFilters, and keeps comma-joined name copies
 * of the two multi-select fields up to date. beforeBindData has to run before the user picker
 * opens, because beforeF7Select reads the cached "pattern" from the page cache.
 */
package kd.pmgt.pmbs.formplugin.propermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class ProPermissionBillPlugin extends AbstractPmbsBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "user" and "exclusionproj" fields are registered with this listener here, so
        // beforeF7Select below receives those fields' picker events.
        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);
        BasedataEdit exclusionProj = this.getControl("exclusionproj");
        exclusionProj.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the organization as custom parameter "orgId". If it passed none, null
        // is written to "org".
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        Boolean dataIsolateParam = ProjectPermissionHelper.getDataIsolateParam("openpersonseparate");

        if (dataIsolateParam){
            // The pattern is looked up for the current request's organization and kept in the page
            // cache so the later picker event on the same page can reuse it.
            String pattern=ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(),"personseparate");
            this.getPageCache().put("pattern",pattern);
        }
    }
    @Override
    public String getOrgViewType() {
        // This view type is also passed to getAllSubordinateOrgs when subordinates are included.
        return "01";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();

        switch (name){
            case "exclusionproj":
                //排除管理项目
                Boolean isSubordinate= (Boolean) getModel().getValue("issubordinate");
                DynamicObject orgObj= (DynamicObject) getModel().getValue("org");
                // The org field must already hold a value here. Its key is turned into a Long
                // through its string form.
                Long orgId = Long.valueOf(orgObj.getPkValue().toString());
                List<Long> orgList=new ArrayList<>();
                orgList.add(orgId);
                ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
                // With "issubordinate" ticked, the org list grows from just the chosen org to that
                // org plus everything getAllSubordinateOrgs returns for it.
                if(isSubordinate){
                    List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(getOrgViewType(),
                            orgList, true);
                    orgList.addAll(subOrgIds);
                }
               //获取当前组织下的项目id集合
                DynamicObject[] projects = ProjectPermissionHelper.getPermProject(orgList);
                List<Object> ids = Arrays.stream(projects)
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                QFilter proStatusFilter = new QFilter("id", "in", ids);
                // The id filter is added to the filters the list already carries, so the picker
                // shows only projects returned by getPermProject for those orgs.
                parameter.getListFilterParameter().getQFilters().add(proStatusFilter);

                break;
            case "user":
                List<Long> orgUnitIds = new ArrayList<>(16);
                long currUserId = RequestContext.get().getCurrUserId();
                // The departments offered depend on the current user's org ranges, not on the org
                // chosen on this bill.
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);

                if (userOrgRanges.size() > 0) {
                    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    // If the ranges include the root org, they are used as they are. Otherwise
                    // they are expanded through the cached pattern. If no pattern was cached,
                    // orgUnitIds stays empty and the size check below adds no filter.
                    if (userOrgRanges.contains(rootOrgId)) {
                        orgUnitIds = userOrgRanges;
                    } else {
                        String pattern = this.getPageCache().get("pattern");
                        if (StringUtils.isNotBlank(pattern)){
                            orgUnitIds = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
                        }
                    }
                } else {
                    // With no ranges at all, id 0 is still put in, so a department filter on 0 is
                    // applied instead of leaving the picker without one.
                    orgUnitIds.add(0L);
                }

                if (orgUnitIds.size() > 0) {
                    ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                    param.setF7Style(3);
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", orgUnitIds));
                }
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String name =e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (name){
            case "exclusionproj":
                // Each row of the multi-select collection holds the chosen project under
                // "fbasedataId". For example, picking projects named A and B stores "A,B" in
                // "excluprojstr", and an empty selection stores an empty string.
                DynamicObjectCollection projs= (DynamicObjectCollection) newValue;
                List<DynamicObject> proObjs = projs.stream()
                        .map((pro)->{
                            return pro.getDynamicObject("fbasedataId");
                        }).collect(Collectors.toList());

                String projsStr = proObjs.stream()
                        .map(proj -> proj.getString("name"))
                        .collect(Collectors.joining(","));
                this.getModel().setValue("excluprojstr",projsStr);
                break;
            case "roles":
                // Roles follow the same path as projects: the referenced role names are joined
                // with commas into "rolesstr".
                DynamicObjectCollection roles= (DynamicObjectCollection) newValue;
                List<DynamicObject> roleObjs = roles.stream()
                        .map((ro)->{
                            return ro.getDynamicObject("fbasedataId");
                        }).collect(Collectors.toList());
                String rolestr = roleObjs.stream()
                        .map(roleobj -> roleobj.getString("name"))
                        .collect(Collectors.joining(","));
                this.getModel().setValue("rolesstr",rolestr);
                break;
        }

    }


}
