/*
 * Backs the edit form that sets up, for each row of the inrevfetchentry entry, a source bill (its
 * structnumber) together with the amount field, currency field and condition formula read from
 * that bill. Button clicks on three text fields open modal forms. Their results return through
 * closedCallBack under the same control key, and the chosen numbers and captions are written into
 * the current row. The condition editor builds a field tree and a function list from the current
 * row's source entity. Because of this, getFuncsXML, getRuleSetPlugInProxy and tranExpression all
 * need a current row whose structnumber names known metadata. Saving first checks every row's
 * field types, and the addbill operation passes the selected bills to InRecognitionService.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.ConvertRuleSetPlugInProxy;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.pmgt.pmbs.business.service.InRecognitionService;
import kd.pmgt.pmbs.formplugin.event.botp.BillTreeBuildParameter;
import kd.pmgt.pmbs.formplugin.event.botp.EntityParseHelper;

public class InRevRecognitionEditPlugin extends AbstractPmbsFormPlugin{
    private static final String KEY_ADDBill = "addbill";
    private static final String KEY_SAVE = "save";
    private static final String ADDBILL_ACTIONID = "addbillaction";
    /**
     * Built on first use by getRuleSetPlugInProxy and then reused for the life of this plugin
     * instance.
     */
    private ConvertRuleSetPlugInProxy ruleSetPlugInProxy;
    //打开选择新增单据的列表
    private void showAddBillForm() {
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("pmbs_addinsidebill",true);
        // The close result comes back to closedCallBack under ADDBILL_ACTIONID, which passes the
        // selected bill numbers to InRecognitionService.
        CloseCallBack closeCallBack = new CloseCallBack(this,ADDBILL_ACTIONID);
        formShowParameter.setCloseCallBack(closeCallBack);
        //设置标题
        formShowParameter.setCaption(ResManager.loadKDString("新增业务云目录", "InRevRecognitionEditPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
        //设置操作状态
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //设置弹出方式为模态窗口
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出形式的长宽
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("showExt","false");
        customParams.put("showFormBillByMenuOrder","false");
        formShowParameter.setCustomParams(customParams);
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case KEY_ADDBill:
                showAddBillForm();
                break;
            case KEY_SAVE:
                // Rows are checked in order and checkType gets a 1-based row number for its
                // message, so the first row with a wrongly typed field throws and ends the loop.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("inrevfetchentry");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    checkType(i + 1, entry);
                }
                break;
        }
    }

    /**
     * Parses the JSON returned by the formula form, keeps its raw expression and a readable
     * caption made by tranExpression, and writes formulajson, formulatranslation and
     * conditionformula together.
     */
    private void receiveFormula(Object formulaJson,String callbackKey){
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson.toString(), CRFormula.class);
            String conditionFormula = formula.getExpression();
            String conditionDesc=tranExpression(conditionFormula, "formulatranslation");
            // Only the formulatranslation key stores the values; any other key still parses and
            // translates the formula but leaves the model unchanged.
            if("formulatranslation".equalsIgnoreCase(callbackKey)) {
                getModel().setValue("formulajson",formulaJson);
                getModel().setValue("formulatranslation", conditionDesc);
                getModel().setValue("conditionformula",conditionFormula);
            }

        }else{
            // A blank result clears all three fields together, so the JSON, the caption and the
            // raw expression stay in step.
            getModel().setValue("formulajson","");
            getModel().setValue("formulatranslation", "");
            getModel().setValue("conditionformula","");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // All three keys are text-edit buttons registered in registerListener; any other control
        // falls to the empty default branch.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "amtsourcefieldname":
            case "currencyfieldname":
                updateSourceFieldName(key);
                break;
            case "formulatranslation":
                {
                    // 编辑规则条件
                    String formula = (String) getModel().getValue("formulajson");
                    // When nothing is stored yet, a new empty CRFormula is serialized, so the
                    // formula form always receives JSON.
                    if(StringUtils.isBlank(formula)) {
                        CRFormula crFormula = new CRFormula();
                        formula = SerializationUtils.toJsonString(crFormula);
                    }

                    // Throws KDBizException when no row is current or its structnumber is not
                    // known metadata, and in that case the formula form never opens.
                    MainEntityType sourceMainType = getSrcMainType();

                    BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);// 注: 参数用的是实体
                    // The primary key field is kept in the tree, so conditions can also refer to
                    // it.
                    parameter.setIncludePKField(true);
                    TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter,"formulatranslation");
                    String billNodeJson = SerializationUtils.toJsonString(billTreeNode);

                    showFormulaForm(formula, sourceMainType.getName(), billNodeJson);
                }
                break;
            default:
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering these buttons is what routes their clicks to click; a control missing from
        // the form is skipped.
        TextEdit formulaTE = getView().getControl("formulatranslation");
        if(formulaTE!=null) {
            formulaTE.addButtonClickListener(this);
        }
        final TextEdit amtSourceFieldName = getView().getControl("amtsourcefieldname");
        if (amtSourceFieldName != null) {
            amtSourceFieldName.addButtonClickListener(this);
        }
        final TextEdit currencyFiledName = getView().getControl("currencyfieldname");
        if (currencyFiledName != null) {
            currencyFiledName.addButtonClickListener(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each branch matches the callback id set by the form that was opened: ADDBILL_ACTIONID by
        // showAddBillForm, the two field keys by updateSourceFieldName, and formulatranslation by
        // showFormulaForm.
        String actionId = closedCallBackEvent.getActionId();
        Object backData = null;
        if (ADDBILL_ACTIONID.equalsIgnoreCase(actionId)) {
            backData = closedCallBackEvent.getReturnData();
            //判断返回结果数据是否存在
            if (backData == null || !backData.getClass().equals(ListSelectedRowCollection.class)) {
                return;
            }
            // Only the bill numbers of the selected list rows are passed on, together with the
            // literal "0".
            List<String> billNum = ((ListSelectedRowCollection) backData).stream().map(r -> r.getNumber())
                    .collect(Collectors.toList());
            new InRecognitionService().dealOuterBill(getView(), billNum,"0");
        }else if ("amtsourcefieldname".equalsIgnoreCase(actionId)) {
            backData = closedCallBackEvent.getReturnData();
            if (backData != null) {
                // The field form returns a Map. Its longnumber is stored as the field number that
                // checkType later resolves with findProperty, and its name is the caption shown in
                // the text field.
                Object number = ((Map) backData).get("longnumber");
                Object name = ((Map) backData).get("name");
                getModel().setValue("amtsourcefieldnumber", number);
                getModel().setValue("amtsourcefieldname", name);
            }
        } else if ("currencyfieldname".equalsIgnoreCase(actionId)) {
            backData = closedCallBackEvent.getReturnData();
            if (backData != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                Object number = ((Map) returnData).get("longnumber");
                Object name = ((Map) returnData).get("name");
                getModel().setValue("currencyfieldnumber", number);
                getModel().setValue("currencyfieldname", name);
            }
        } else if ("formulatranslation".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                receiveFormula(returnData,actionId);
            }
        }
    }

    //获取字段名称
    private void updateSourceFieldName(String actionKey) {
        // Opens the pmbs_eventfield form for the current entry row, so that either the amount
        // field or the currency field can be picked from that row's source bill.
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        int entryIndex = getModel().getEntryCurrentRowIndex("inrevfetchentry");
        // With no current row there is no bill to list fields from, so nothing opens.
        if (entryIndex < 0) {
            return;
        }
        // 取得选择行的 structnumber 值。
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("inrevfetchentry");
        DynamicObject dynamicObject = entryEntity.get(entryIndex);
        String structNumber = dynamicObject.getString("structnumber");
        if (structNumber != null) {
            Map<String, Object> customs = new HashMap<>(16);
            // The row's structnumber is passed as inrevformnumber. The action key is reused as the
            // callback id, so closedCallBack knows which number and name pair to fill.
            customs.put("inrevformnumber", structNumber);
            showParameter.setCustomParams(customs);
            CloseCallBack fieldCloseCallBack = new CloseCallBack(this, actionKey);
            showParameter.setCloseCallBack(fieldCloseCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("确认对象为空，不允许设置字段。",
                    "InRevRecognitionEditPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the botp_formula form with the current formula JSON, the entity number, the serialized
     * field tree and the function list. The formulatranslation callback id makes closedCallBack
     * hand its result to receiveFormula.
     */
    private void showFormulaForm(String formulaJson,String entityNumber, String fieldNodes){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId( "botp_formula");// 公式设置画面
        showParameter.getCustomParams().put( "formula", formulaJson);
        showParameter.getCustomParams().put( "entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes",fieldNodes);

        String funcsXML = getFuncsXML(this, "formulatranslation");
        //传入当前系统内置的函数
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, "formulatranslation"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 获取函数列表的XML数据
     *
     * @param plugin 用于缓存函数列表的表单插件
     * @param sourceCtrlKey sourceCtrl Key
     * @return 函数列表的XML数据
     */
    public String getFuncsXML(AbstractFormPlugin plugin, final String sourceCtrlKey){
        // Starts from the common functions. For formulatranslation it adds every business-cloud
        // function group, but only the GetSrcEntityNumber function type.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        if ( StringUtils.equals( "formulatranslation", sourceCtrlKey)) {
            // 加载业务云的内置函数
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());

            List<FunctionType> functionTypesList = cloudFunc.getFunctionTypes();
            if (!functionTypesList.isEmpty()) {
                Optional<FunctionType> first = functionTypesList.stream().filter(o -> StringUtils.equals(o.getId(), "GetSrcEntityNumber")).findFirst();
                first.ifPresent(functionType -> functionTypes.getFunctionTypes().add(functionType));
            }
        }

        /* 通过转换规则插件加载定制的函数 */
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        // Conversion rule plugins of the current source entity can add or change function types
        // through this event before serialization.
        getRuleSetPlugInProxy().fireLoadFuncTypes(args);
        final String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        // The XML is stored in the page cache under functiontypes as well as returned.
        plugin.getPageCache().put("functiontypes", funcsXML);
        return funcsXML;
    }

    /**
     * Gathers the conversion rule plugins from the link sets of the entity numbers below and gives
     * the proxy that entity type as its context. Because the proxy is cached, later calls keep
     * what was built for the row that was current on the first call.
     */
    public ConvertRuleSetPlugInProxy getRuleSetPlugInProxy() {
        if (ruleSetPlugInProxy != null) {
            return ruleSetPlugInProxy;
        }
        BillEntityType srcMainType = null;
        BillEntityType tgtMainType = null;
        List<CRPlugin> plugins = new ArrayList<>();
        final String srcEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(srcEntityNumber)) {
            srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
            LinkSetElement srcLinkSet = ConvertMetaServiceHelper.loadLinkSet(srcEntityNumber);
            if (srcLinkSet != null && srcLinkSet.getConvRulePlugIns() != null)
                plugins.addAll(srcLinkSet.getConvRulePlugIns());
        }

        // The target entity number also comes from getSrcMainType, so source and target resolve to
        // the entity of the same current row.
        final String tgtEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(tgtEntityNumber)) {
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement tgtLinkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtLinkSet != null && tgtLinkSet.getConvRulePlugIns() != null)
                plugins.addAll(tgtLinkSet.getConvRulePlugIns());
        }
        this.ruleSetPlugInProxy = new ConvertRuleSetPlugInProxy(plugins);
        this.ruleSetPlugInProxy.setContext(srcMainType, tgtMainType);
        return this.ruleSetPlugInProxy;
    }

    public MainEntityType getSrcMainType() {
        // 取到当前修改的行索引，将对应的单据标识，去支持resolve定位。
        int entryIndex = getModel().getEntryCurrentRowIndex("inrevfetchentry");
        // Throws when no entry row is current, because the source entity is taken from that row.
        if (entryIndex < 0) {
            throw new KDBizException(
                    ResManager.loadKDString("操作节点序号小于0。", "InRevRecognitionEditPlugin_2", "pmgt-pmbs-formplugin",
                            new Object[0]));
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("inrevfetchentry");
        String srcEntityNumber = entryEntity.get(entryIndex).getString("structnumber");
        // The row's structnumber must be a known metadata number; otherwise a KDBizException names
        // the number.
        boolean isMeta = MetadataDao.checkNumber(srcEntityNumber);
        if (!isMeta) {
            throw new KDBizException(String.format(ResManager.loadKDString("number为%1$s的元数据不存在。",
                    "InRevRecognitionEditPlugin_3", "pmgt-pmbs-formplugin", new Object[0]), srcEntityNumber));
        }
        return EntityMetadataCache.getDataEntityType(srcEntityNumber);
    }

    /**
     * 根据变量解析表达式的含义
     */
    protected String tranExpression(final String expression,final String TreeNodeSourceStr) {
        // Turns a formula into readable text by replacing each variable with the caption of its
        // node in the source bill's field tree. A blank expression gives "", and an expression
        // without variables is returned unchanged, without loading the source entity.
        if (StringUtils.isBlank(expression)) {
            return "";
        }

        String expressionDesc = expression;

        String[] vars = new String[0];
        vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }

        MainEntityType sourceMainType = getSrcMainType();

        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);// 注: 参数用的是实体
        parameter.setIncludePKField(true);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter,TreeNodeSourceStr);

        List<String> orderVars = new ArrayList<>(10);
        Collections.addAll(orderVars, vars);
        // Longer variables sort first, and ties sort in reverse lexical order. For "billno == 'A'
        // && billno1 > 0", billno1 is replaced before billno, so the shorter name cannot match
        // inside the longer one.
        orderVars.sort((o1, o2) -> {
            if(o1.length() > o2.length()) return -1;
            if(o1.length() < o2.length()) return 1;
            return o2.compareTo(o1);
        });

        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String var : orderVars) {
            // Each variable first becomes a placeholder such as ###1###, so a caption placed into
            // the text is never matched by a later variable. In the example this gives "###2### ==
            // 'A' && ###1### > 0".
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = var;
            TreeNode node = billTreeNode.getTreeNode(var, 5);
            if (node != null) {
                // A variable with no node in the tree keeps its own name as its caption.
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }

        // Placeholders are swapped for captions only after every variable has been replaced, so
        // the order of the map does not matter.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

    /**
     * Resolves a dotted field path of one to three parts against bill properties, going into entry
     * item types for the later parts. For example, "entryentity.amount" finds entryentity as an
     * EntryProp and then looks up amount among its row properties.
     */
    private IDataEntityProperty findProperty(DataEntityPropertyCollection properties, String fieldNumber) {
        if (StringUtils.isEmpty(fieldNumber)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("单据不存在“%s”字段。", "InRevRecognitionEditPlugin_7", "pmgt-pmbs-formplugin", new Object[0]),
                    fieldNumber));
        }
        String[] splits = fieldNumber.split("\\.");
        for (IDataEntityProperty billProperty : properties) {
            if (splits.length == 1 && StringUtils.equals(billProperty.getName(), splits[0])) {
                return billProperty;
            }
            if (splits.length == 2 && StringUtils.equals(billProperty.getName(), splits[0])
                    && billProperty instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) billProperty)
                        .getDynamicCollectionItemPropertyType().getProperties();
                return findProperty(entryProperties, splits[1]);
            }
            // For three parts, the middle part is resolved inside the entry and then treated as an
            // entry itself, so that the last part is looked up among its properties.
            if (splits.length == 3 && StringUtils.equals(billProperty.getName(), splits[0])
                    && billProperty instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) billProperty)
                        .getDynamicCollectionItemPropertyType().getProperties();
                DataEntityPropertyCollection subEntryProperties = ((EntryProp) findProperty(entryProperties,
                        splits[1])).getDynamicCollectionItemPropertyType().getProperties();
                return findProperty(subEntryProperties, splits[2]);
            }
        }
        // Reached when no property matches the first part, when the path has more than three
        // parts, or when the first part of a longer path is not an EntryProp.
        throw new KDBizException(String.format(
                ResManager.loadKDString("单据不存在“%s”字段。", "InRevRecognitionEditPlugin_7", "pmgt-pmbs-formplugin", new Object[0]),
                fieldNumber));

    }

    /**
     * Checks one entry row before saving: the currency field number must resolve to a
     * CurrencyProp, and the amount field number must resolve to an AmountProp, on the row's source
     * bill. Empty numbers are skipped, and i is the row number shown in the message.
     */
    protected void checkType(int i, DynamicObject entry) {
        String fieldTable = entry.getString("structnumber");
        // A row without a source bill has nothing to resolve its fields against, so it is not
        // checked.
        if (StringUtils.isEmpty(fieldTable)) {
            return;
        }

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(fieldTable).getProperties();

        String currencyNumber = entry.getString("currencyfieldnumber");
        if (!StringUtils.isEmpty(currencyNumber)) {
            IDataEntityProperty property = findProperty(properties, currencyNumber);
            if (!(property instanceof CurrencyProp)) {
                String msg = String
                        .format(ResManager.loadKDString("第%s行配置的币别字段不是币别，请重新填写。", "InRevRecognitionEditPlugin_5",
                                "pmgt-pmbs-formplugin", new Object[0]), i);
                throw new KDBizException(msg);
            }
        }
        String amtNumber = entry.getString("amtsourcefieldnumber");
        if (!StringUtils.isEmpty(amtNumber)) {
            IDataEntityProperty property = findProperty(properties, amtNumber);
            if (!(property instanceof AmountProp)) {
                String msg = String
                        .format(ResManager.loadKDString("第%s行配置的金额字段不是金额，请重新填写。", "InRevRecognitionEditPlugin_6",
                                "pmgt-pmbs-formplugin", new Object[0]), i);
                throw new KDBizException(msg);
            }
        }
    }

}
