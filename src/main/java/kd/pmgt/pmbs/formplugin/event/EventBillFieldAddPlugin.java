/*
 * Drives a selection dialog that builds a tree of a form's fields or operations and returns the
 * focused node to the calling view. The source form comes from the bill field or from the custom
 * parameters sourceformiddataid or inrevformnumber, in that order, and the formtype parameter
 * picks between field mode and operation mode. initTreeLeft builds the root, cacheLeftRoot
 * serializes it into the page cache, and every later action works on a fresh copy from
 * getCacheLeftRoot: relabelling by showtype, expanding, collapsing and confirming. Field mode also
 * caches a long-number-to-name map, which barconfirm reads to fill the returned name, so the tree
 * must be built before confirm can return a name.
 */
package kd.pmgt.pmbs.formplugin.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.tree.TreeSearchUtil;
import kd.pmgt.pmbs.common.utils.FieldRegisterListHepler;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

import org.apache.commons.lang3.StringUtils;

public class EventBillFieldAddPlugin extends AbstractPmbsBillPlugin implements ClickListener, TreeNodeClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EventBillFieldAddPlugin.class);
    /**
     * Page cache key of the JSON map from node long number to display name, written by
     * initFieldLeftTree and read back by getLeftNodeNumAndNameMap when confirming.
     */
    private static final String CACHE_NUMBER_AND_NAME = "cacheLeftTreeNumberAndName";
    /**
     * Page cache key for the list stored by cacheRightNumbers and read by getCacheRightNumbers.
     */
    public static final String rightTreeNodeNumbers = "rightTreeNodeNumbers";
    /**
     * Page cache key under which the right tree's click listener records the clicked node id.
     */
    public static final String rightCurrentNode = "rightCurrentNode";
    /**
     * Control keys of the two trees; treeleft and treeright also serve as the page cache keys for
     * the roots serialized by cacheLeftRoot and cacheRightRoot.
     */
    protected static final String treeLeft = "treeleft";
    protected static final String treeRight = "treeright";
    protected static final String LList = "llist";
    protected static final String LFocus = "lfocus";
    protected static final String RList = "rlist";
    protected static final String RFocus = "rfocus";
    /**
     * Page cache key of the right-tree snapshot read by getBeginRightRoot, which
     * checkCurrentDataIsNew compares against the latest registrations.
     */
    private static final String beginTreeRight = "beginTreeRight";
    /**
     * Custom parameter name whose value "operation" switches the dialog to operation mode; any
     * other value, or none, means field mode.
     */
    private static final String formtype = "formtype";


    /**
     * Wires the F7 filters for application and bill, the right-tree click tracking, the toolbar
     * and button clicks, and Enter on both search boxes. Search text is lower-cased and trimmed
     * before TreeSearchUtil.searchMember, so "  Amount " searches for "amount".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeRight = this.getView().getControl(EventBillFieldAddPlugin.treeRight);
        BasedataEdit application = this.getView().getControl("application");
        BasedataEdit bill = this.getView().getControl("bill");
        application.addBeforeF7SelectListener(this);
        bill.addBeforeF7SelectListener(this);
        // Only the right tree gets a click listener here; it records the node id under
        // rightCurrentNode for the search helpers.
        treeRight.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                String nodeId = evt.getNodeId().toString();
                cacheCurrentNodeId(EventBillFieldAddPlugin.rightCurrentNode, nodeId);
            }
        });
        // All these keys reach click, but its switch acts only on barconfirm, allexpand, allshrink
        // and the four search arrows; the other keys get nothing beyond super.click.
        addClickListeners("baradd", "barconfirm", "baritemaddlevel");
        addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        addClickListeners("allchoose", "allclear", "allexpand", "allshrink");
        addClickListeners("searchbefore", "searchnext", "searchbefore1","searchnext1");
        Search sl = this.getControl("searchapleft");
        sl.addEnterListener(event -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left"));
        });
        Search s2 = this.getControl("searchapright");
        s2.addEnterListener(event -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(EventBillFieldAddPlugin.treeRight, EventBillFieldAddPlugin.treeRight, "right"));
        });
    }



    /**
     * Copies application and bill from the custom parameters into the model, or hides a field
     * whose parameter is absent. Both branches call billPropertyChange, so the left tree is always
     * attempted; it stays empty when there is no bill and neither source parameter is given.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("application") != null) {
            this.getModel().setValue("application", customParams.get("application"));
        } else {
            this.getView().setVisible(false, "application");
        }
        if (customParams.get("bill") != null) {
            this.getModel().setValue("bill", customParams.get("bill"));
            billPropertyChange();
        } else {
            this.getView().setVisible(false, "bill");
            //左侧界面根据条件变化
            billPropertyChange();
        }
    }

    /**
     * Rebuilds the left tree for the current source and then resets the deletenodes cache entry
     * with a null list.
     */
    private void billPropertyChange() {
        initTreeLeft();
        cacheDeleteNodeNumbers(null);
    }

    @Deprecated
    public void checkRegedDataIsChanged() {

    }

    /**
     * 从左侧获取 标识number 与名称name的映射map,key是number value是name
     */
    public Map<String, String> getLeftNodeNumAndNameMap() {
        Map<String, String> nodeNumberAndNameMap = new HashMap<>(16);
        String str = this.getPageCache().get(CACHE_NUMBER_AND_NAME);
        if (str != null) {
            nodeNumberAndNameMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_NUMBER_AND_NAME), Map.class);
        }
        return nodeNumberAndNameMap;
    }

    @Deprecated
    public void cacheLeftNodeNumAndNameMap(Map<String, String> nodeNumberAndNameMap) {

    }


    /**
     * Narrows the two F7 lists. The application list gets billtype = the application type number,
     * plus isfromouter = false in operation mode. The bill list requires an application and is
     * limited to its children through parent = application id, plus billtype = the bill type
     * number.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 确定展示哪些应用
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("application")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> billQfilters = ((BasedataEdit) this.getControl("application")).getQFilters();
            if (billQfilters == null) {
                billQfilters = new ArrayList<>(16);
            }
            billQfilters.addAll(getModelIdQfilter(EventBillTreeTypeEnum.APPLICATION.getNumber()));
            //操作时排除外部事件
            billQfilters.add(getOuterFilter());
            showParameter.setListFilterParameter(new ListFilterParameter(billQfilters, null));
        }
        // 根据应用过滤单据
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("bill")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> billQfilters = ((BasedataEdit) this.getControl("bill")).getQFilters();
            DynamicObject application = (DynamicObject) this.getModel().getValue("application");
            // The bill list has no parent to filter on without an application, so the selector is
            // cancelled after a tip.
            if (application == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。","EventBillFieldAddPlugin_0","pmgt-pmbs-formplugin",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long parent = application.getLong("id");
            if (billQfilters == null) {
                billQfilters = new ArrayList<>(16);
            }
            billQfilters.add(new QFilter("parent", "=", parent));
            billQfilters.addAll(getModelIdQfilter(EventBillTreeTypeEnum.BILL.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(billQfilters, null));
        }
    }

    /**
     * 如果是操作则不包括外部事件
     */
    private QFilter getOuterFilter() {
        // Returns the isfromouter = false filter only when formtype is "operation"; for any other
        // value, including a missing one, it returns null.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //字段 or 操作
        String actionType = (String) formShowParameter.getCustomParam(formtype);
        QFilter qf = null;
        if ("operation".equals(actionType)) {
            qf = new QFilter("isfromouter", "=", false);
        }
        return qf;
    }

    /**
     * Builds a one-element list holding billtype = number; both F7 branches merge it into their
     * filters with addAll.
     */
    private Collection<? extends QFilter> getModelIdQfilter(String number) {
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("billtype", "=", number));
        return qFilters;
    }

    /**
     * Finds the root's id, name and number from the first available source: the bill field, then
     * the original document loaded by sourceformiddataid, then inrevformnumber. With none of these
     * it returns and leaves the tree as it was. Operation mode builds the children through
     * FieldRegisterListHepler.initOperationLeftTree and field mode through initFieldLeftTree. The
     * root is then renamed, cached and redrawn.
     */
    private void initTreeLeft() {
        TreeView treeLeft = this.getView().getControl(EventBillFieldAddPlugin.treeLeft);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object sourceFormIdDataId = customParams.get("sourceformiddataid");
        Object inRevFormNumber = customParams.get("inrevformnumber");
        String id;
        String name;
        String number;
        String operation;
        if (bill == null) {
            // 添加原单
            if (sourceFormIdDataId != null) {
                bill = BusinessDataServiceHelper.loadSingle(sourceFormIdDataId, "pmdc_originaldoclibdir");
                id = bill.getPkValue().toString();
                name = bill.getLocaleString("name").getLocaleValue();
                number = bill.getString("number");
                operation = (String) this.getView().getFormShowParameter().getCustomParam("formtype");
            } else if (inRevFormNumber != null) {
                // A bare form number has no record, so the root gets id "0" and uses the number as
                // both name and number; for example "abc_form" gives name "abc_form" and number
                // "abc_form".
                id = "0";
                String inRevFormNumberStr = inRevFormNumber.toString();
                name = inRevFormNumberStr;
                number = inRevFormNumberStr;
                operation = (String) this.getView().getFormShowParameter().getCustomParam("formtype");
            } else {
                return;
            }

        } else {
            id = bill.getString("id");
            name = bill.getLocaleString("name").getLocaleValue();
            number = bill.getString("number");
            operation = (String) this.getView().getFormShowParameter().getCustomParam("formtype");
        }

        //字段 or 操作
        TreeNode root;
        if ("operation".equals(operation)) {
            // Re-reads the model's bill, so operation mode always passes the bill field value to
            // the helper and not the original-document record loaded above.
            bill = (DynamicObject) this.getModel().getValue("bill");
            //操作
            root = FieldRegisterListHepler.initOperationLeftTree(bill, getPageCache());
        } else {
            root = initFieldLeftTree();
        }
        // initFieldLeftTree returns null for a bill flagged isfromouter "true"; the previous tree
        // then stays on screen.
        if (root == null) {
            return;
        }
        // Overwrites the builder's root identity with the chosen source. The empty data map means
        // dealNode never relabels the root, so it keeps the source name under every show type.
        root.setId(id);
        root.setText(name);
        root.setLongNumber(number);
        root.setData(new HashMap<>(16));
        // The tree is cleared before the new root is added, and the root is cached first so that
        // later actions work on the same tree with parent ids filled in.
        treeLeft.deleteAllNodes();
        cacheLeftRoot(root);
        treeLeft.addNode(root);
        treeLeft.updateNode(root);
        treeLeft.expand(root.getId());
    }


    /**
     * 左边根绪点显示展示类型
     */
    private void inittreeLeft(String showType) {
        TreeView treeLeft = this.getView().getControl(EventBillFieldAddPlugin.treeLeft);
        TreeNode rootLeft = getCacheLeftRoot();
        if (rootLeft != null) {
            dealNode(rootLeft,showType);
            this.cacheLeftRoot(rootLeft);
            List<String> checkedNodeIds = treeLeft.getTreeState().getCheckedNodeIds();
            treeLeft.updateNode(rootLeft);
            for (String id : checkedNodeIds) {
                TreeNode treeNode = rootLeft.getTreeNode(id, 20);
                treeLeft.checkNode(treeNode);
            }
            treeLeft.expand(rootLeft.getId());
        }
    }

    /**
     * Sets each node's text from its data map: "1" gives the number, "2" gives "number name", and
     * "0" or any other code gives the name. For example, data number "amount" and name "Amount"
     * with code "2" gives "amount Amount". A node whose data lacks either key keeps its text. The
     * method recurses through all children.
     */
    private void dealNode(TreeNode node, String showType) {
        //拼接名称
        String text;
        if (node.getData() != null && ((Map) node.getData()).get("name") != null && ((Map) node.getData()).get("number") != null) {

            switch (showType) {
                case "1":
                    text = (String) ((Map) node.getData()).get("number");
                    break;
                case "2":
                    text = ((Map) node.getData()).get("number") + " " + ((Map) node.getData()).get("name");
                    break;
                case "0":
                default:
                    text = (String) ((Map) node.getData()).get("name");
                    break;
            }
            node.setText(text);
        }
        if (node.getChildren() != null) {
            for (TreeNode treeNode : node.getChildren()) {
                dealNode(treeNode,showType);
            }
        }

    }

    /**
     * 属性变更监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        // 选择原单或者单据
        if ("bill".equals(name)) {
            if (newVal == null) {
                this.getModel().getDataEntity().set("bill", e.getChangeSet()[0].getOldValue());
            } else {
                //左侧界面根据条件变化
                billPropertyChange();
            }
        } else if ("showtype".equals(name)) {
            // For showtype the new value is the display code ("0", "1" or "2"), even though the
            // variable name suggests a bill id.
            String newBillId = (String) newVal;
            changeShowType(newBillId);
        } else if ("application".equals(name)) {
            String newBillId = null;
            if (newVal != null) {
                Long parentId = ((DynamicObject) newVal).getLong("id");
                QFilter parentFilter = new QFilter("parent", "=", parentId);
                // Takes a single pmbs_structofbill row whose parent is the new application and
                // sets bill to its id, or to null when the application has no bills; no ordering
                // is given, so with several children any one of them may be chosen.
                DynamicObject bill = QueryServiceHelper.queryOne("pmbs_structofbill", "id", new QFilter[]{parentFilter});
                if (bill != null){
                    newBillId = bill.getString("id");
                }
                this.getModel().setValue("bill", newBillId);
            } else {
                this.getModel().getDataEntity().set("application", e.getChangeSet()[0].getOldValue());
            }
        }
    }

    /**
     * Records the code in the page cache, keyed by the code itself (for example "2" maps to "2"),
     * and then relabels the left tree.
     */
    private void changeShowType(String showType) {
        this.getPageCache().put(showType, showType);
        this.inittreeLeft(showType);
    }

    /**
     * Records the clicked node id in the page cache under currentNodeId.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        this.getPageCache().put("currentNodeId", nodeId.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {

            // With no focused node the dialog closes without returning anything. Otherwise the
            // focused node is looked up in a fresh copy of the cached root, and its long number
            // and cached name are returned in a map whose contents depend on the source.
            case "barconfirm": {
                TreeView treeLeft = this.getView().getControl(EventBillFieldAddPlugin.treeLeft);
                TreeNode leftRoot = getCacheLeftRoot();
                Map<String, Object> checkedNode = treeLeft.getTreeState().getFocusNode();
                if (checkedNode == null) {
                    this.getView().close();
                    return;
                }

                String id = (String) checkedNode.get("id");
                TreeNode node = leftRoot.getTreeNode(id, 10);
                Map<String, Object> map = new HashMap<>(16);
                //字段显示名字跟选中的名字
                Map<String, String> leftNodeNumAndNameMap = getLeftNodeNumAndNameMap();
                DynamicObject application = (DynamicObject) this.getModel().getValue("application");
                DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
                // checkApplicationAndBill only shows a tip and never stops the flow; in the
                // default branch below, the null check is what keeps the dialog open.
                checkApplicationAndBill(application, bill);
                String type = (String) this.getView().getFormShowParameter().getCustomParam("formtype");
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Object sourceFormIdDataId = customParams.get("sourceformiddataid");
                Object inRevFormNumber = customParams.get("inrevformnumber");
                // The checks here follow the same order as initFieldLeftTree: original document
                // first, then form number, then application and bill. The original-document case
                // returns only name and longnumber, and the form-number case adds formtype.
                if (sourceFormIdDataId != null && StringUtils.isNotEmpty(sourceFormIdDataId.toString())) {
                    //不包括应用与单据
                    map.put("name", leftNodeNumAndNameMap.get(node.getLongNumber()));
                    map.put("longnumber", node.getLongNumber());
                } else if (inRevFormNumber != null && StringUtils.isNotEmpty(inRevFormNumber.toString())) {
                    map.put("longnumber", node.getLongNumber());
                    map.put("name", leftNodeNumAndNameMap.get(node.getLongNumber()));
                    map.put("formtype", type);
                } else {
                    // 应用与单据未选全时保留界面
                    if (application == null || bill == null) {
                        return;
                    }
                    map.put("longnumber", node.getLongNumber());
                    map.put("name", leftNodeNumAndNameMap.get(node.getLongNumber()));
                    map.put("application", application.getPkValue());
                    map.put("bill", bill.getPkValue());
                    // Read through getNodeProperty, so an upper-case ISENTRYFIELD key in the node
                    // data also works.
                    map.put("isentryfield", getNodeProperty("isentryfield", node));
                    //操作 or 字段
                    map.put("formtype", type);
                }
                // Data is returned before close so the parent's close callback receives the map.
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            }
            case "allexpand":
                // 全部展开
                spreadAll();
                break;
            case "allshrink":
                // 全部收起
                collapseAll();
                break;
            case "searchbefore":
                // The two unsuffixed arrows step through matches in the right tree and the arrows
                // ending in 1 step through the left tree; the before buttons pass LEFT and the
                // next buttons pass RIGHT.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(treeRight, treeRight, "right", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(treeRight, treeRight, "right", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore1":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext1":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
        }
    }

    /**
     * 应用单据必填
     */
    public void checkApplicationAndBill(DynamicObject application, DynamicObject bill) {
        if (application == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择应用与单据。","EventBillFieldAddPlugin_1","pmgt-pmbs-formplugin",new Object[0]));
        } else if (bill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据。","EventBillFieldAddPlugin_2","pmgt-pmbs-formplugin",new Object[0]));
        }
    }

    /**
     * Queries pmbs_bgcontrolbizreg rows whose bizunitid is the current bill's id and whose type is
     * among the field numbers that BillFieldTypeEnum maps to the given type. The bill field must
     * hold a value, since its id is read without a check.
     */
    public DynamicObjectCollection getLatestData(String type) {
        QFilter qFilter = new QFilter("bizunitid", "=", ((DynamicObject) this.getModel().getValue("bill")).getLong("id"));
        List<String> nodeNumbers = BillFieldTypeEnum.getFieldNumByType(type);
        qFilter.and("type", "in", nodeNumbers);
        DynamicObjectCollection query = QueryServiceHelper.query("pmbs_bgcontrolbizreg",
                "id,name,number,type,typename", new QFilter[]{qFilter});
        return query;
    }


    /**
     * Serializes the list into the deletenodes cache entry; billPropertyChange passes null to
     * reset it on every rebuild.
     */
    private void cacheDeleteNodeNumbers(List<String> deleteNumbers) {
        this.getPageCache().put("deletenodes", SerializationUtils.toJsonString(deleteNumbers));
    }

    /**
     * Resolves the form number to inspect: the original document's number, the inrevformnumber
     * value, or the bill's fieldtable. It reads that form's runtime entity metadata and lets
     * FieldRegisterListHepler.getField fill the root's children and the number-to-name map, which
     * is then cached. The bill branch relies on initTreeLeft, which only calls this method with a
     * bill or a source parameter present.
     */
    private TreeNode initFieldLeftTree() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object sourceFormIdDataId = customParams.get("sourceformiddataid");
        Object inRevFormNumber = customParams.get("inrevformnumber");
        String isFromOuter;
        String fieldTable;
        if (sourceFormIdDataId != null && StringUtils.isNotEmpty(sourceFormIdDataId.toString())) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourceFormIdDataId, "pmdc_originaldoclibdir");
            // The source-parameter branches leave isFromOuter null, so the check further down that
            // returns null applies only to a registered bill.
            isFromOuter = null;
            fieldTable = bill.getString("number");
        } else if (inRevFormNumber != null && StringUtils.isNotEmpty(inRevFormNumber.toString())) {
            DynamicObject bill = null;
            isFromOuter = null;
            fieldTable = inRevFormNumber.toString();
        } else {
            DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
            isFromOuter = bill.getString("isfromouter");
            //与系统单据关联的实体
            fieldTable = bill.getString("fieldtable");
        }
        TreeNode root = new TreeNode();
        ArrayList<TreeNode> nodes = new ArrayList<>(16);
        root.setChildren(nodes);
        if (isFromOuter != null && isFromOuter.equals("true")) {
            return null;
        }
        EntityMetadata entityMeta;
        try {
            // Any failure while looking up the form id or reading its metadata is rethrown as a
            // business exception carrying the original message, which is shown to the user.
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(fieldTable, MetaCategory.Form), MetaCategory.Entity);
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
        log.info("当前注册单据标识为: {}", fieldTable);
        if (entityMeta == null) {
            throw new KDBizException(ResManager.loadKDString("请选择原单进行注册。","EventBillFieldAddPlugin_3","pmgt-pmbs-formplugin",new Object[0]));
        }
        MainEntity rootEntity = entityMeta.getRootEntity();
        List<EntityItem<?>> items = rootEntity.getItems();
        Map<String, String> nodeNumberAndNameMap = new HashMap<>(16);
        new FieldRegisterListHepler().getField(items, nodes, root, false, nodeNumberAndNameMap);
        // Stored so that barconfirm can turn the focused node's long number back into the name it
        // returns.
        this.getPageCache().put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(nodeNumberAndNameMap));
        return root;
    }

    /**
     * 判断当前分录下属性是不是新增的
     */
    public boolean checkCurrentDataIsNew(String type) {
        TreeNode beginRoot = getBeginRightRoot();
        List<String> nodeIds = new ArrayList<>(16);
        getLeftTreeFieldNodeIds(beginRoot, nodeIds);
        DynamicObjectCollection newData = getLatestData(type);
        if (newData.size() != nodeIds.size()) {
            return false;
        }
        for (DynamicObject data : newData) {
            String id = data.getString("id");
            nodeIds.remove(id);
        }
        return nodeIds.isEmpty();

    }

    /**
     * Walks the tree depth first and collects the ids of leaf nodes whose data has a nodeType
     * entry; inner nodes are never collected. Every leaf must carry a data map.
     */
    public void getLeftTreeFieldNodeIds(TreeNode root, List<String> nodeIds) {
        List<TreeNode> children = root.getChildren();
        Map<String, String> nodeData = (Map) root.getData();
        if (children == null || children.isEmpty()) {
            if (nodeData.get("nodeType") != null) {
                String id = root.getId();
                nodeIds.add(id);
            }
        } else {
            for (TreeNode child : children) {
                getLeftTreeFieldNodeIds(child, nodeIds);
            }
        }

    }

    private void cacheCurrentNodeId(String cacheKey, String nodeId) {
        this.getPageCache().put(cacheKey, nodeId);
    }

    @Deprecated
    public void allClear(TreeNode leftRoot, TreeView treeLeft) {
    }

    @Deprecated
    protected void allChoose(TreeView treeLeft, TreeNode leftRoot) {
    }


    /**
     * 收起树所有节点
     */
    protected void collapseAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = this.getControl(EventBillFieldAddPlugin.treeLeft);
            if (leftRoot.getChildren() != null) {
                collapseChild(leftRoot, treeleft);
            }
            treeleft.deleteAllNodes();
            treeleft.addNode(leftRoot);
        }
    }

    /**
     * 展开树所有节点
     */
    protected void spreadAll() {
        // Unlike collapseAll, this also marks the root open, then opens every descendant that has
        // children and redraws; again the cache is not updated.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = this.getControl(EventBillFieldAddPlugin.treeLeft);
            if (leftRoot.getChildren() != null) {
                leftRoot.setIsOpened(true);
                spreadChild(leftRoot, treeleft);
            }
            treeleft.deleteAllNodes();
            treeleft.addNode(leftRoot);
        }
    }

    /**
     * Only nodes whose children list is non-null get the flag, so leaves keep their state.
     */
    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(t -> {
            if (t.getChildren() != null) {
                t.setIsOpened(false);
                collapseChild(t, treeleft);
            }
        });
    }

    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(t -> {
            if (t.getChildren() != null) {
                t.setIsOpened(true);
                spreadChild(t, treeleft);
            }
        });
    }

    @Deprecated
    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        return null;
    }

    @Deprecated
    protected TreeNode getRigthRoot() {
        return null;
    }

    protected void setTreeFocus(TreeView tree, TreeNode node) {
        tree.focusNode(node);
    }

    /**
     * Before serializing, it sets each child's parentid to its parent's id for every node in the
     * queue that TreeSearchUtil.getQueue builds from the root, so copies read back later carry
     * parent links. A null root stores null under the key.
     */
    protected void cacheLeftRoot(TreeNode rootleft) {
        if (rootleft == null) {
            this.getPageCache().put(EventBillFieldAddPlugin.treeLeft, null);
            return;
        }
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootleft);
        while (true) {
            if (queue.isEmpty()) {
                break;
            }
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (Object o : children) {
                    TreeNode child = (TreeNode) o;
                    child.setParentid(node.getId());
                }
            }
        }
        this.getPageCache().put(EventBillFieldAddPlugin.treeLeft, SerializationUtils.toJsonString(rootleft));
    }

    /**
     * Returns null when the entry is missing or empty. Each call deserializes a new copy, so
     * changes to it only last if passed back to cacheLeftRoot.
     */
    protected TreeNode getCacheLeftRoot() {
        if (!StringUtils.isEmpty(this.getPageCache().get(EventBillFieldAddPlugin.treeLeft))) {
            return SerializationUtils.fromJsonString(this.getPageCache().get(EventBillFieldAddPlugin.treeLeft), TreeNode.class);
        }
        return null;
    }

    /**
     * Mirrors cacheLeftRoot for the right tree, filling parent ids before serializing under
     * treeright.
     */
    protected void cacheRightRoot(TreeNode rootRight) {
        if (rootRight == null) {
            this.getPageCache().put(EventBillFieldAddPlugin.treeRight, null);
            return;
        }
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
        while (true) {
            if (queue.isEmpty()) {
                break;
            }
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                }
            }
        }
        this.getPageCache().put(EventBillFieldAddPlugin.treeRight, SerializationUtils.toJsonString(rootRight));
    }

    /**
     * Unlike getCacheLeftRoot, this does no empty check before deserializing the snapshot.
     */
    protected TreeNode getBeginRightRoot() {
        return SerializationUtils.fromJsonString(this.getPageCache().get(beginTreeRight), TreeNode.class);
    }

    protected TreeNode getCacheRightRoot() {
        return SerializationUtils.fromJsonString(this.getPageCache().get(EventBillFieldAddPlugin.treeRight), TreeNode.class);
    }

    /**
     * Stores the list as JSON under rightTreeNodeNumbers; getCacheRightNumbers reads it back as a
     * raw List.
     */
    protected void cacheRightNumbers(List<String> rightNodeMumbers) {
        this.getPageCache().put(rightTreeNodeNumbers, SerializationUtils.toJsonString(rightNodeMumbers));
    }

    protected List<String> getCacheRightNumbers() {
        return (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(rightTreeNodeNumbers), List.class);
    }

    /**
     * Looks the key up as given and falls back to its upper-case form, so "isentryfield" also
     * finds "ISENTRYFIELD". The node's data must be a map.
     */
    protected Object getNodeProperty(String key, TreeNode rightNode) {
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        return nodeData.get(key) != null ? nodeData.get(key) : nodeData.get(key.toUpperCase());
    }

    @Deprecated
    public List<String> checkRefBeforeSave(List<TreeNode> newNodes, Long billId, Long appId) {
        return null;
    }

    @Deprecated
    public void getNodeIdsByNodeNums(TreeNode node, List<String> nums, List<Long> ids) {

    }

}
