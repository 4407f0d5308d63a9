/*
 * Lets a user choose which system-cloud project categories (bd_projectkind) are copied into the
 * project-cloud category list, using two trees side by side. The left tree shows enabled, audited
 * source categories, and the right tree shows the working selection. The page cache holds two
 * comma-separated id lists: OLD_PMGT_IDS is the baseline from binding or from the last save, and
 * NEW_PMGT_IDS is the working set that add and delete rewrite and that search reads. Add and
 * delete only rebuild the right tree. Save diffs the two lists, keeps categories still referenced
 * by business data (plus their ancestors), calls ProjectKindHelper.syncToPMGT, then resets both
 * lists to the rebuilt tree.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.pmgt.pmbs.business.helper.ConstructorTreeDataHelper;
import kd.pmgt.pmbs.business.helper.ProjectKindHelper;
import kd.pmgt.pmbs.business.helper.TreeNodeSearchHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 同步
 *
 */
public class ProjectKindSyncFormPlugin extends AbstractTreeListPlugin implements SearchEnterListener, TreeNodeCheckListener {

    /**
     * Source entity for both trees; the right tree is also rebuilt from this entity, filtered by
     * id, after add, delete and save.
     */
    private static final String BD_PROJECTKIND = "bd_projectkind";
    /**
     * Entity read in getRefTips to get the name and parent of a category that cannot be removed,
     * looked up by the same id as in bd_projectkind.
     */
    private static final String PMBS_PROJECTKIND = "pmbs_projectkind";
    /**
     * Control keys of the left and right tree views.
     */
    private static final String BD_TREE_PROJECTKIND = "bdtreeviewap";
    private static final String PMGT_TREE_PROJECTKIND = "pmgttreeviewap";

    /**
     * Page-cache keys; each value is the id string returned by the tree builders and is split on
     * commas when read.
     */
    private static final String OLD_PMGT_IDS = "old_pmgt_ids";
    private static final String NEW_PMGT_IDS = "new_pmgt_ids";

    /**
     * Button keys that treeNodeCheck switches on and off and that each rebuild disables.
     */
    private static final String BTN_DELNODE = "btn_delnode";
    private static final String BTN_ADDNODE = "btn_addnode";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化树形控件数据
        String ids = initTree(false);
        // 新增一份旧数据id,未修改的情况下比较
        getPageCache().put(OLD_PMGT_IDS, ids);
    }

    /**
     * 初始化树形控件,生成树形数据
     *
     * @param showNumber
     */
    private String initTree(boolean showNumber) {
        // 生成系统云项目分类树形数据
        ConstructorTreeDataHelper bdTree = new ConstructorTreeDataHelper(getView(), BD_TREE_PROJECTKIND, BD_PROJECTKIND, ResManager.loadKDString("系统云项目分类", "ProjectKindSyncFormPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
        // 只抓取启用的分类:数据状态为“已审核”,使用状态为“已启用”的数据
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        // Both filters are applied together, so a category must be enabled and audited to appear
        // on the left.
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter[] qFilters = {enableFilter, statusFilter};
        bdTree.setQFilters(qFilters);
        // 构建系统云项目分类树
        bdTree.constructorTreeData(showNumber);
        // 构建项目云项目分类树
        String ids = ProjectKindHelper.buildProjectKindTree(this.getView(), PMGT_TREE_PROJECTKIND, ResManager.loadKDString("项目云项目分类", "ProjectKindSyncFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]), null, showNumber);
        // 新增一份新数据id
        getPageCache().put(NEW_PMGT_IDS, ids);
        // Both buttons start disabled after a rebuild; treeNodeCheck turns each back on once a
        // node other than the top node is checked.
        getView().setEnable(false, BTN_DELNODE, BTN_ADDNODE);
        //清空查询框
        clearSearchText("bdsearch");
        clearSearchText("pmgtsearch");
        // Returned so afterBindData can store the same list as the baseline; when called from
        // propertyChanged the return value is ignored and only NEW_PMGT_IDS is refreshed.
        return ids;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only add, delete and save are handled; other operation keys fall through to default
        // untouched.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "add": {
                // 拿到左边新增节点
                TreeView bdProKindTreeview = getView().getControl(BD_TREE_PROJECTKIND);
                // Tree node ids are strings; parsing them to Long lets them merge with the cached
                // ids. This reads the selected ids, not the checked list that treeNodeCheck uses.
                Set<Long> bdSelectedNodeIds = bdProKindTreeview.getTreeState().getSelectedNodeId()
                        .stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
                // 已有的节点
                String pmgtIds = getPageCache().get(NEW_PMGT_IDS);
                // The current right-side ids are merged in so the rebuilt tree keeps what was
                // already chosen; a null or empty cache value adds nothing.
                if (pmgtIds != null && !pmgtIds.isEmpty()) {
                    String[] idsArr = pmgtIds.split(",");
                    for (String id : idsArr) {
                        bdSelectedNodeIds.add(Long.parseLong(id));
                    }
                }
                // 把已选节点的父级节点也加上
                DynamicObject[] allProjectKinds = BusinessDataServiceHelper.load(BD_PROJECTKIND, "parent", new QFilter[0]);
                // Loads only the chosen ids, while allProjectKinds above supplies every row so the
                // parent chain can be walked.
                DynamicObject[] selectedNodeProjectKinds = BusinessDataServiceHelper.load(BD_PROJECTKIND, "parent", new QFilter[]{
                        new QFilter("id", "in", bdSelectedNodeIds),
                });
                // 不能重复
                Set<Long> allNodes = new HashSet<>(10);
                // Each chosen node and every ancestor go into the set, so the right tree never
                // shows a child without its path to the top. Example: choosing C under B under A
                // yields {A, B, C}, and an ancestor shared by several picks is stored once.
                for (DynamicObject dynamicObject : selectedNodeProjectKinds) {
                    allNodes.add(Long.parseLong(dynamicObject.getPkValue().toString()));
                    // 找该节点的所有父节点
                    List<DynamicObject> parentNodes = TreeNodeSearchHelper.findParentNode(allProjectKinds, dynamicObject);
                    for (DynamicObject parentNode : parentNodes) {
                        allNodes.add(Long.parseLong(parentNode.getPkValue().toString()));
                    }
                }
                // The right tree is rebuilt from scratch with exactly this id set and the current
                // shownumber setting; the returned ids replace the working list.
                QFilter idFilter = new QFilter("id", "in", allNodes);
                // 重新构建树
                String ids = ProjectKindHelper.buildProjectKindTree(this.getView(), PMGT_TREE_PROJECTKIND, ResManager.loadKDString("项目云项目分类", "ProjectKindSyncFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]), idFilter, showNumber());
                // 新增一份新数据id
                getPageCache().put(NEW_PMGT_IDS, ids);
                //清空查询框
                clearSearchText("pmgtsearch");
                break;
            }
            case "delete": {
                // 拿到右边已有节点
                TreeView pmgtProKindTreeview = getView().getControl(PMGT_TREE_PROJECTKIND);
                // Nodes selected on the right are the ones to drop from the working list.
                Set<Long> pmgtSelectedNodeIds = pmgtProKindTreeview.getTreeState().getSelectedNodeId()
                        .stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
                // 拿到全部节点
                String pmgtIds = getPageCache().get(NEW_PMGT_IDS);
                Set<Long> pmgtAllIds = new HashSet<>(10);
                if (pmgtIds != null && !pmgtIds.isEmpty()) {
                    String[] idsArr = pmgtIds.split(",");
                    for (String id : idsArr) {
                        pmgtAllIds.add(Long.parseLong(id));
                    }
                    // Keeps every working id that is not selected; e.g. working {1,2,3} with 2
                    // selected leaves {1,3}. When the cache is null or empty the whole block is
                    // skipped and nothing changes.
                    Set<Long> releaseId = pmgtAllIds.stream().filter(id -> !pmgtSelectedNodeIds.contains(id)).collect(Collectors.toSet());
                    // 重新构建树
                    ConstructorTreeDataHelper pmgtTree = new ConstructorTreeDataHelper(getView(), PMGT_TREE_PROJECTKIND, BD_PROJECTKIND, ResManager.loadKDString("项目云项目分类", "ProjectKindSyncFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
                    // Unlike add, this rebuild uses ConstructorTreeDataHelper on bd_projectkind
                    // directly and does not add ancestors again.
                    pmgtTree.setQFilters(new QFilter[]{new QFilter("id", "in", releaseId)});
                    String ids = pmgtTree.constructorTreeData(showNumber());

                    // 新增一份新数据id
                    getPageCache().put(NEW_PMGT_IDS, ids);
                    // Only the delete button is disabled here; the add button keeps its state
                    // because the left tree is untouched.
                    getView().setEnable(false, BTN_DELNODE);
                    //清空查询框
                    clearSearchText("pmgtsearch");
                }
                break;
            }
            case "save": {
                // 旧数据
                String oldIds = getPageCache().get(OLD_PMGT_IDS);
                // 新数据
                String newIds = getPageCache().get(NEW_PMGT_IDS);

                // Both lists are parsed into sets so the diff below ignores order and duplicates;
                // an empty list yields an empty set.
                Set<Long> pmgtOldIds = new HashSet<>(10);
                String[] oldIdsArr = oldIds.split(",");
                if (!oldIds.isEmpty()) {
                    for (String id : oldIdsArr) {
                        pmgtOldIds.add(Long.parseLong(id));
                    }
                }
                Set<Long> pmgtNewIds = new HashSet<>(10);
                if (!newIds.isEmpty()) {
                    String[] newIdsArr = newIds.split(",");
                    for (String id : newIdsArr) {
                        pmgtNewIds.add(Long.parseLong(id));
                    }
                }
                // 旧数据有、新数据不存在数据，则需要删除节点
                Set<Long> deleteIds = pmgtOldIds.stream().filter(id -> !pmgtNewIds.contains(id)).collect(Collectors.toSet());
                // Size before filtering; getRefTips may shrink deleteIds, so comparing this with
                // deleteSize shows whether any removal was blocked.
                int selectSize = deleteIds.size();
                //排除在业务使用的数据会删不了
                StringBuilder tips = getRefTips(deleteIds, pmgtNewIds);
                // After getRefTips, deleteIds holds only unreferenced ids, and pmgtNewIds has
                // regained the blocked ids and their ancestors.
                int deleteSize = deleteIds.size();
                // The order matters: the sync must see the sets as adjusted by getRefTips, or
                // referenced categories would be passed for deletion.
                ProjectKindHelper.syncToPMGT(pmgtNewIds, deleteIds);
                ConstructorTreeDataHelper pmgtTree = new ConstructorTreeDataHelper(getView(), PMGT_TREE_PROJECTKIND, BD_PROJECTKIND, ResManager.loadKDString("项目云项目分类", "ProjectKindSyncFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
                // Rebuilt from pmgtNewIds, which already includes the ids kept back, so blocked
                // categories reappear on the right.
                pmgtTree.setQFilters(new QFilter[]{new QFilter("id", "in", pmgtNewIds)});
                String ids = pmgtTree.constructorTreeData(showNumber());
                // 重置数据
                getPageCache().put(NEW_PMGT_IDS, ids);
                // Both keys get the same list, so the next save starts from an empty diff until
                // the user adds or deletes again.
                getPageCache().put(OLD_PMGT_IDS, ids);
                // How the message is chosen: 3 chosen for removal and none blocked (3 vs 3), or
                // nothing chosen (0), gives the success notification. 3 chosen and 1 blocked (3 vs
                // 2) gives the partial-success message with the tips as detail. 3 chosen and all
                // blocked (3 vs 0) shows only the tips.
                if (selectSize != deleteSize && selectSize != 0) {
                    if (selectSize > deleteSize) {
                        if (deleteSize > 0) {
                            getView().showMessage(ResManager.loadKDStringExt("保存成功，部分数据无法移除。", "ProjectKindSyncFormPlugin_3", "pmgt-pmbs-formplugin", new Object[0]), tips.toString(), MessageTypes.Default);
                            break;
                        }
                        getView().showMessage(tips.toString());
                    }
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ProjectKindSyncFormPlugin_2", "pmgt-pmbs-formplugin", new Object[0]));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 排除在业务使用的数据会删不了
     *
     * @param deleteIds
     */
    private StringBuilder getRefTips(Set<Long> deleteIds, Set<Long> pmgtNewIds) {
        //获取全部项目分类
        DynamicObject[] allProjectKinds = BusinessDataServiceHelper.load(BD_PROJECTKIND, "parent", new QFilter[0]);
        // Collects each blocked id plus its ancestors; the ancestors must stay too so the kept
        // category still has its path in the tree.
        Set<Long> refIds = new HashSet<>();
        StringBuilder tips = new StringBuilder();
        BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
        // Each id is checked on its own so every blocked category gets its own line in tips.
        for (Iterator<Long> it = deleteIds.iterator(); it.hasNext(); ) {
            Long id = it.next();
            // References from these entities never block removal; the set comes from the
            // BaseDataCheckRefrence instance and is passed into checkRefrenced.
            Set<String> ignore = baseDataCheckRefrence.getIgnoreRefEntityIds();
            ignore.add("pmbs_prokindctrlsetting");
            ignore.add("pmpt_tasksource");
            ignore.add("bd_projectkind");
            ignore.add("bd_project_base");
            ignore.add("bd_project_hr");
            ignore.add("bd_project");
            baseDataCheckRefrence.setDraftValidReference(true);
            // An empty map means nothing outside the ignore list refers to this id, so it stays in
            // deleteIds.
            Map<Object, BaseDataCheckRefrenceResult> map = BaseDataRefrenceHelper.checkRefrenced(BD_PROJECTKIND, new Object[]{id}, ignore, null, null);
            if (!map.isEmpty()) {
                BaseDataCheckRefrenceResult referResult = map.get(id);
                // Only the result for this id is read; its referencing entity supplies the form
                // name shown in the tip.
                String refFormId = referResult.getRefenceKey().getRefEntityKey();
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                String refBillName = refMainType.getDisplayName().toString();
                QFilter qFilter = new QFilter("id", "=", id);
                DynamicObject pmbsProjectKind = BusinessDataServiceHelper.loadSingle(PMBS_PROJECTKIND, "name,parent", new QFilter[]{qFilter});
                String projectKindName = pmbsProjectKind.getString("name");
                //正在立项，基础档案，被引用要特殊显示
                String tip = null;
                // References from pmas_proappf7 get their own fixed wording; every other entity is
                // named by its display name.
                if (StringUtils.equals(refFormId, "pmas_proappf7")) {
                    tip = String.format(ResManager.loadKDString("%s：存在引用不可移除，“项目立项”的字段“项目分类”引用此基础资料。", "ProjectKindSyncFormPlugin_4", "pmgt-pmbs-formplugin", new Object[0]), projectKindName);
                } else {
                    tip = String.format(ResManager.loadKDString("%1$s：存在引用不可移除，“%2$s”的字段“项目分类”引用此基础资料。", "ProjectKindSyncFormPlugin_5", "pmgt-pmbs-formplugin", new Object[0]), projectKindName, refBillName);
                }
                tips.append(tip);
                // Tips are separated by CRLF so each blocked category appears on its own line in
                // the message detail.
                tips.append("\r\n");
                refIds.add(id);
                List<DynamicObject> parents = TreeNodeSearchHelper.findParentNode(allProjectKinds, pmbsProjectKind);
                for (DynamicObject parent : parents) {
                    refIds.add(Long.parseLong(parent.getPkValue().toString()));
                }
            }
        }
        // Both steps change the caller's sets: blocked ids stop being deleted and are put back
        // into the new list, so syncToPMGT and the rebuilt tree both keep them.
        deleteIds.removeAll(refIds);
        pmgtNewIds.addAll(refIds);
        return tips;
    }

    @Override

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both search boxes share this plugin's search handler, which tells them apart by control
        // key.
        Search bdsearch = this.getControl("bdsearch");
        bdsearch.addEnterListener(this);
        Search pmgtsearch = this.getControl("pmgtsearch");
        pmgtsearch.addEnterListener(this);
        //左树形控件
        TreeView bdProKindTreeview = getControl(BD_TREE_PROJECTKIND);
        // The tree controls are null-checked before the check listener is attached; the search
        // boxes are not.
        if (bdProKindTreeview != null) {
            bdProKindTreeview.addTreeNodeCheckListener(this);
        }
        //右树形控件
        TreeView pmgtProKindTreeView = getControl(PMGT_TREE_PROJECTKIND);
        if (pmgtProKindTreeView != null) {
            pmgtProKindTreeView.addTreeNodeCheckListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        Search search = (Search) evt.getSource();
        String key = search.getKey();
        String searchText = evt.getText();
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        String rootNodeName;
        String treeKey;
        DynamicObject[] projectkinds;
        if ("bdsearch".equals(key)) {
            rootNodeName = ResManager.loadKDString("系统云项目分类", "ProjectKindSyncFormPlugin_0", "pmgt-pmbs-formplugin", new Object[0]);
            treeKey = BD_TREE_PROJECTKIND;
            // The left search scans all enabled, audited source categories.
            projectkinds = BusinessDataServiceHelper.load(BD_PROJECTKIND, "parent", new QFilter[]{enableFilter, statusFilter});
        } else if ("pmgtsearch".equals(key)) {
            rootNodeName = ResManager.loadKDString("项目云项目分类", "ProjectKindSyncFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]);
            treeKey = PMGT_TREE_PROJECTKIND;
            String newIds = getPageCache().get(NEW_PMGT_IDS);
            // The right search is limited to the working list in NEW_PMGT_IDS, so unsaved adds and
            // deletes are reflected.
            Set<Long> newIdSet = Arrays.asList(newIds.split(",")).stream().filter(id -> !id.isEmpty()).map(id -> Long.parseLong(id)).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", newIdSet);
            projectkinds = BusinessDataServiceHelper.load(BD_PROJECTKIND, "parent", new QFilter[]{idFilter, enableFilter, statusFilter});
        } else {
            return;
        }

        Set<Long> allNodes = new HashSet<>(10);
        for (DynamicObject projectKind : projectkinds) {
            // 判断name
            String name = projectKind.getLocaleString("name").toString();
            String number = projectKind.getString("number");
            // Empty text matches every row; otherwise a row matches by its localized name, or by
            // number only when shownumber is on. With shownumber off, a row whose number contains
            // the text but whose name does not is skipped.
            if (searchText.isEmpty() || name.contains(searchText) || (showNumber() && number.contains(searchText))) {
                allNodes.add(Long.parseLong(projectKind.getPkValue().toString()));
                // 找该节点的所有子节点,全部需要展开显示
                List<DynamicObject> childTreeNodes = TreeNodeSearchHelper.findChildTreeNode(projectkinds, projectKind);
                // Descendants are added so a matched node shows its whole subtree; the ancestors
                // added below keep it attached to the root.
                for (DynamicObject childTreeNode : childTreeNodes) {
                    allNodes.add(Long.parseLong(childTreeNode.getPkValue().toString()));
                }
                // 找该节点的所有父节点
                List<DynamicObject> parentNodes = TreeNodeSearchHelper.findParentNode(projectkinds, projectKind);
                for (DynamicObject parentNode : parentNodes) {
                    allNodes.add(Long.parseLong(parentNode.getPkValue().toString()));
                }
            }
        }
        // The searched tree is rebuilt from the collected id set, and searchText is passed on to
        // the helper as well.
        ConstructorTreeDataHelper helper = new ConstructorTreeDataHelper(getView(), treeKey, BD_PROJECTKIND, rootNodeName);
        helper.setQFilters(new QFilter[]{new QFilter("id", "in", allNodes)});
        helper.constructorTreeData(showNumber(), searchText);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change is read; this handler acts only on the shownumber field.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if ("shownumber".equals(name)) {
            Boolean showNumber = (Boolean) newValue;
            // Rebuilds both trees with or without numbers; NEW_PMGT_IDS is overwritten with what
            // the right-tree helper returns, and both search boxes are cleared.
            initTree(showNumber);
        }
    }

    private boolean showNumber() {
        // Unboxes the model value directly, so the shownumber field is expected to hold a Boolean.
        return (Boolean) this.getModel().getValue("shownumber");
    }

    /**
     * 清空文本框
     *
     * @param key
     */
    private void clearSearchText(String key) {
        Search search = this.getControl(key);
        // Only the box text is reset; no tree is rebuilt here.
        search.setSearchKey("");
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        //获取左边选中
        TreeView bdProKindTreeView = getView().getControl(BD_TREE_PROJECTKIND);
        if (bdProKindTreeView != null) {
            TreeView.TreeState bdProKindTreeState = bdProKindTreeView.getTreeState();
            // Checked node ids drive the button state, separately from the selected ids that the
            // add and delete operations read.
            List<String> bdselectIds = bdProKindTreeState.getCheckedNodeIds();
            //只勾选了顶层时也需要删除,因为新增是递归添加,顶层无法添加
            if (bdselectIds.size() == 1 && bdselectIds.contains(ConstructorTreeDataHelper.ROOT_ID)) {
                // A lone check on "001" is dropped so it cannot enable the button; "001" checked
                // together with other nodes still leaves the list non-empty. Example: ["001"]
                // becomes empty and disables add, while ["001","15"] keeps add enabled.
                bdselectIds.remove(ConstructorTreeDataHelper.ROOT_ID);
            }
            //只勾选了左边顶层,不能添加,按钮需要禁用
            getView().setEnable(!bdselectIds.isEmpty(), BTN_ADDNODE);
        }

        //获取右边选中
        TreeView pmgtProKindTreeView = getView().getControl(PMGT_TREE_PROJECTKIND);
        if (pmgtProKindTreeView != null) {
            TreeView.TreeState pmgtProKindTreeState = pmgtProKindTreeView.getTreeState();
            List<String> pmgtselectIds = pmgtProKindTreeState.getCheckedNodeIds();
            //只勾选了顶层,也禁用删除按钮
            if (pmgtselectIds.size() == 1 && pmgtselectIds.contains(ConstructorTreeDataHelper.ROOT_ID)) {
                // Same rule for the right tree: a lone "001" check leaves delete disabled.
                pmgtselectIds.remove(ConstructorTreeDataHelper.ROOT_ID);
            }
            //只勾选了右边顶层,不能删除,按钮需要禁用
            getView().setEnable(!pmgtselectIds.isEmpty(), BTN_DELNODE);
        }
    }

}
