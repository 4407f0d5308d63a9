/*
 * Shows, for one user within one organization, the enabled permission records and the projects
 * those records grant. beforeBindData takes "userid" and "org" from the show parameters, fills
 * both entries through loadData, and then caches the person-separation pattern. Picking another
 * user reloads both entries for the same org. loadData chains three queries: permission records,
 * then project status rows for the allowed stage and status minus the excluded projects, then
 * bd_project rows whose department is in the collected org set. The user picker is filtered by the
 * current user's org ranges, optionally expanded through the cached pattern.
 */
package kd.pmgt.pmbs.formplugin.propermission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class ProPermissionViewPlugin extends AbstractPmbsBillPlugin implements BeforeF7SelectListener {

    /**
     * The bd_project field that is matched against the collected org ids.
     */
    private static final String projorg="department";

    private final static String USER_KEY = "user";
    private static final String UserIDParam = "userid";

    private static final String OrgParam ="org";

    public static final String PROJECT = "project";

    /**
     * Fields read from pmbs_propermission in loadData, joined as
     * "org,issubordinate,excluprojstr,rolesstr,exclusionproj".
     */
    private static final String selectors1 = Stream.of(
            OrgParam,
            "issubordinate",
            "excluprojstr",
            "rolesstr",
            "exclusionproj"
    ).collect(Collectors.joining(","));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object userId = this.getView().getFormShowParameter().getCustomParam(UserIDParam);
        Object orgId = this.getView().getFormShowParameter().getCustomParam(OrgParam);
        this.getModel().setValue(USER_KEY,userId);

        //加载表格数据
        loadData(userId,orgId);
        Boolean dataIsolateParam = ProjectPermissionHelper.getDataIsolateParam("openpersonseparate");

        if (dataIsolateParam){
            String pattern=ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(),"personseparate");
            // Cached after loading, because beforeF7Select reads it only when the user picker
            // opens.
            this.getPageCache().put("pattern",pattern);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name){
            case USER_KEY:
                DynamicObject user= (DynamicObject) newValue;
                // The org always comes from the show parameter, so changing the user keeps the
                // same org scope.
                Object orgId = this.getView().getFormShowParameter().getCustomParam(OrgParam);
                if (user!=null){
                    loadData(user.getPkValue(),orgId);
                } else{
                    // Clearing the user runs loadData with null, which empties both entries and
                    // runs no query.
                    loadData(null, orgId);
                }
                break;
        }
    }

    private void loadData(Object userId,Object orgId){
        // Both entries are cleared first, so repeated loads replace rows instead of adding to
        // them.
        this.getModel().deleteEntryData("userexclusions");
        this.getModel().deleteEntryData("prolist");
        if (userId != null){
            // Only enabled records for this exact user and org are read. Several such records each
            // get their own row.
            QFilter filter = new QFilter("enable", "=", true);
            QFilter userFilter = new QFilter(USER_KEY, "=", userId);
            QFilter orgFilter = new QFilter(OrgParam, "=", orgId);

            DynamicObject[] objs = QueryDataServiceUtils.loadDyn(
                    "pmbs_propermission",
                    selectors1,
                    new QFilter[]{filter, userFilter,orgFilter}
            );
            HashSet<Object> orgIds = new HashSet<>();
            HashSet<Object> excluProIds = new HashSet<>();

            for(DynamicObject obj:objs){
                boolean isSubordinate = obj.getBoolean("issubordinate");
                // The excluded projects are stored as references under "fbasedataId". Their keys
                // are gathered per record.
                DynamicObjectCollection multiObjs= obj.getDynamicObjectCollection("exclusionproj");
                Set<Object> excludeProjIds = multiObjs.stream()
                        .map(pro -> pro.getDynamicObject("fbasedataId").getPkValue())
                        .collect(Collectors.toSet());

                int rowIndex = this.getModel().createNewEntryRow("userexclusions");
                // The org parameter is written rather than the record's own org. The query filter
                // makes them equal.
                this.getModel().setValue(OrgParam,orgId,rowIndex);
                this.getModel().setValue("issubordinate",obj.get("issubordinate"),rowIndex);
                this.getModel().setValue("excluprojstr",obj.get("excluprojstr"),rowIndex);
                this.getModel().setValue("rolestr",obj.get("rolesstr"),rowIndex);

                // orgIds is a set, so orgs shared by several records count once. A record with
                // subordinates contributes the whole list that getAllSubordinateOrgs returns for
                // the org under view type "01".
                if (isSubordinate){
                    List<Long> ids = OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(Long.valueOf(orgId.toString())).collect(Collectors.toList()),true);
                    orgIds.addAll(ids);
                }else {
                    orgIds.add(orgId);
                }
                // The exclusions of all records are merged, so a project excluded by any enabled
                // record is left out of the list.
                excluProIds.addAll(excludeProjIds);

            }
            // With no matching records, "prolist" stays empty and none of the project queries run.
            if(objs.length>0){
                //加载管理项目列表
                QFilter filter1 = new QFilter("projectstage", "=", Long.valueOf(ProjectStageEnum.PROPOSALSTAGE_S.getId()));
                QFilter filter3 = new QFilter("projectstatus", "=", Long.valueOf(ProjectStatusEnum.APPROVAL_SUCC.getId()));
                QFilter filter4 = new QFilter("project", "not in", excluProIds);
                // Only filter1 is passed to the query below. The status and exclusion conditions
                // are chained onto it here.
                filter1.and(filter3).and(filter4);

                DynamicObject[] statgeEntries = QueryDataServiceUtils.loadDyn(
                        "pmas_prostatus",
                        PROJECT,
                        new QFilter[]{filter1}
                );

                // The array has one slot per status row. A row whose project reference is null
                // leaves its slot null.
                Object[] filterProjects = new Object[0];
                if(statgeEntries.length!=0) {
                    filterProjects = new Object[statgeEntries.length];
                    DynamicObject project = null;
                    for (int i = 0; i < statgeEntries.length; i++) {
                        project = statgeEntries[i].getDynamicObject(PROJECT);
                        if (project != null) {
                            filterProjects[i] = project.getPkValue();
                        }
                    }
                }

                // A project is listed only if it both passed the status query and belongs to one
                // of the collected orgs.
                QFilter projOrgFilter = new QFilter(projorg, "in", orgIds);
                QFilter excluFilter = new QFilter("id", "in", filterProjects);

                DynamicObject[] permProjs = QueryDataServiceUtils.loadDyn(
                        "bd_project",
                        "id,name",
                        new QFilter[]{projOrgFilter,excluFilter}
                );

                for (DynamicObject proj : permProjs) {
                    int rowIndex = this.getModel().createNewEntryRow("prolist");
                    // "projnum" is set from the project's key, one new row per project found.
                    this.getModel().setValue("projnum",proj.getPkValue(),rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();

        switch (key){
            case "user":
                List<Long> orgUnitIds = new ArrayList<>(16);
                long currUserId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);

                // Unlike the bill form, isolation is checked afresh here. When isolation is off,
                // the ranges are used as they are. When it is on, they are expanded through the
                // cached pattern, and a missing pattern leaves the list empty so no filter is
                // added.
                if (userOrgRanges.size() > 0) {
                    Boolean dataIsolateParam = ProjectPermissionHelper.getDataIsolateParam("openpersonseparate");
                    if (!dataIsolateParam) {
                        orgUnitIds.addAll(userOrgRanges);
                    } else {
                        String pattern = this.getPageCache().get("pattern");
                        if (!StringUtil.isEmpty(pattern)) {
                            orgUnitIds = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
                        }
                    }
                } else {
                    // With no ranges at all, id 0 is put in, so a department filter is still
                    // applied.
                    orgUnitIds.add(0L);
                }

                if (!orgUnitIds.isEmpty()) {
                    param.setF7Style(3);
                    List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", orgUnitIds));
                }
                break;
        }
    }
}
