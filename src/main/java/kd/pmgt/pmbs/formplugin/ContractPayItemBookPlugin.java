/*
 * Backs the contract payment item ledger list. It turns query rows into ledger rows, filters them,
 * formats them as JSON columns and starts push-down to payment application bills.
 * removeCustomControlFilter takes four custom filter values (org, task completion, full
 * application, payoff) out of the filter event and parks them in the page cache. setCustomFilter
 * reads them back as query conditions, and isCheckFitFilterCondition reads them back as a check on
 * each row. fillContractPayItemEntry copies a row's amounts and derives the applicable, unpaid and
 * base-currency amounts, which putContractPayItemToJsonObject then writes under the keys of
 * getContractItemHeaderMap. beforeDoOperation checks every selected item for a launch operation,
 * then blocks, asks for confirmation answered in confirmCallBack, or invokes the matching push
 * operation at once.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractPayFeqEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.ComboItemHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 合同付款条目台账
 */
public class ContractPayItemBookPlugin extends AbstractContractItemBookPlugin {
    private static final Log logger = LogFactory.getLog(ContractPayItemBookPlugin.class);

    /**
     * Property under which the org condition arrives in the filter event; the org ids are cached
     * under the separate key ORG, not under this name.
     */
    private final static String ORG_FIELD_NAME = "org.id";
    /**
     * Entry entity id handed out by getContractItemEntryEntityId.
     */
    private static final String CONTRACTPAYITEMENTITY = "contractpayitementity";
    //操作标识-合同支付申请单-单个下推
    private static final String LAUNCHPAYAPPLYSIGLECON = "launchpayapplysiglecon";
    //操作标识-预发起-付款申请单
    private static final String LAUNCHPAYAPPLY = "launchpayapply";
    //操作标识-付款申请单-多合同下推
    private static final String PUSHPAYAPPLYMULCON = "pushpayapplymulcon";
    //操作标识-付款申请单-单个合同下推
    private static final String PUSHPAYAPPLYSINGLECON = "pushpayapplysinglecon";

    //溯源跟踪标识
    private static final String TRACKDOWNDATA = "trackdowndata";
    private static final String PUSHANDSAVE = "pushandsave";
    /**
     * Shared key for the task completion filter property, its page cache entry and the ledger
     * field that fillContractPayItemEntry fills.
     */
    private static final String TASKCOMPLETESTATUS = "taskcompletestatus";
    //过滤控件标识-根据已申请金额（含在途）和含税金额是否一致,进行过滤  true:一致过滤  false：不一致过滤 为空表示不过滤
    private static final String ISCOMPLETEFULLAPPLY = "iscompletefullapply";
    //true:未实付金额<=0  false:未实付金额>0 为空表示不过滤
    private static final String ISPAYOFF = "ispayoff";
    private static final String ORG = "org";

    /**
     * Moves the four custom conditions out of the event's filter list and into the page cache,
     * leaving the other filters in the list.
     */
    @Override
    protected void removeCustomControlFilter(SetFilterEvent e) {
        // All four cache entries are cleared first, so a condition the user has dropped since the
        // last search does not linger; only conditions present in this event are written back.
        getPageCache().remove("org");
        getPageCache().remove("taskcompletestatus");
        getPageCache().remove("iscompletefullapply");
        getPageCache().remove("ispayoff");
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        // An explicit iterator is used because matched filters are removed while looping; removing
        // through the list itself inside a for-each would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            Object value = filter.getValue();
            if (StringUtils.equals(property, "taskcompletestatus")) {
                // A non-null value must be a String here or the cast fails; a null value is cached
                // as null, which later reads treat as no filter.
                String taskCompleteStatus = value != null ? (String) value : null;
                getPageCache().put("taskcompletestatus", taskCompleteStatus);
                iterator.remove();
            } else if (StringUtils.equals(property, "iscompletefullapply")) {
                String isComPleterFullApply = value != null ? (String) value : null;
                getPageCache().put("iscompletefullapply", isComPleterFullApply);
                iterator.remove();
            } else if (StringUtils.equals(property, "ispayoff")) {
                String isPayOff = value != null ? (String) value : null;
                getPageCache().put("ispayoff", isPayOff);
                iterator.remove();
            } else if (StringUtils.equals(property, ORG_FIELD_NAME)) {
                // The org value may be a list of ids, an Integer or a Long, and each is widened to
                // a list of Long; for example an Integer 7 becomes [7]. Any other type leaves the
                // list empty, so an empty JSON array is cached.
                List<Long> orgIds = new ArrayList<>(16);
                if (value instanceof List) {
                    orgIds.addAll((List<Long>) value);
                } else if (value instanceof Integer) {
                    orgIds.add(((Integer) value).longValue());
                } else if (value instanceof Long) {
                    orgIds.add((Long) value);
                }
                // Cached under ORG ("org"), the same key cleared at the top, not under the
                // "org.id" property name.
                getPageCache().put(ORG, SerializationUtils.toJsonString(orgIds));
                iterator.remove();
            }
        }
    }

    @Override
    protected List<QFilter> setCustomFilter(List<QFilter> qFilters) {
        // Parent filters come first. Any planpaytime condition is then widened with OR planpaytime
        // is null, so items with no planned date still pass a date range. Only contracts whose pay
        // direction is outgoing are kept.
        qFilters = super.setCustomFilter(qFilters);
        //计划付款日期为空的数据也需展示
        qFilters.stream().filter(e -> e.getProperty().equals("planpaytime")).forEach(e -> e.or(
                new QFilter("planpaytime", "is null",null)));
        //控制支付展示
        qFilters.add(new QFilter("contract.paydirection","=",PayDirectionEnum.OUT.getValue()));
        //是否支付完成过滤
        String isPayOff = getPageCache().get(ISPAYOFF);
        // The value "true" (any case, per Boolean.parseBoolean) keeps fully paid items with
        // unpaidamt <= 0. Any other non-empty text keeps items with unpaidamt > 0. An empty or
        // missing value adds no condition.
        if(StringUtils.isNotEmpty(isPayOff)){
            if(Boolean.parseBoolean(isPayOff)){
                qFilters.add(new QFilter("unpaidamt","<=",BigDecimal.ZERO));
            }else{
                qFilters.add(new QFilter("unpaidamt",">",BigDecimal.ZERO));
            }
        }
        //任务完成状态过滤，满足条件的数据方可展示
        String taskCompleteStatus = getPageCache().get(TASKCOMPLETESTATUS);
        // Any non-empty value other than "incomplete" hides incomplete items. "incomplete" hides
        // complete ones, so a status that is neither of these two shows under both choices.
        if(StringUtils.isNotEmpty(taskCompleteStatus)){
            if(!StringUtils.equals("incomplete",taskCompleteStatus)){
                qFilters.add(new QFilter("taskcompletestatus","!=","incomplete"));
            }else{
                qFilters.add(new QFilter("taskcompletestatus","!=","complete"));
            }
        }
        // Returns the list received from the parent call, with the extra conditions added to it.
        return qFilters;
    }

    /**
     * Applies the full-application filter here, row by row, because it compares two fields of the
     * same row. A row the parent check rejects is rejected without looking further.
     */
    @Override
    protected boolean isCheckFitFilterCondition(DynamicObject queryResult, Map<String, Map<Object, String>> taskCompileMap){
        boolean checkFitFilterCondition = super.isCheckFitFilterCondition(queryResult, taskCompileMap);
        if(!checkFitFilterCondition){
            return false;
        }
        String isCompleteFullApply = getPageCache().get(ISCOMPLETEFULLAPPLY);
        if(StringUtils.isNotEmpty(isCompleteFullApply)){
            // Applicable amount is payamount minus appliedcomamt. For example, 1000 and 1000 give
            // 0, so the row stays under "true" (fully applied) and is dropped under "false". 1000
            // and 400 give 600, with the reverse outcome.
            BigDecimal applyAbleAmt = NumberHelper.subtract(queryResult.get("payamount"),
                    queryResult.get("appliedcomamt"));
            if(Boolean.parseBoolean(isCompleteFullApply)){
                if(NumberHelper.compareValue(applyAbleAmt,BigDecimal.ZERO) > 0){
                    return false;
                }
            }else{
                if(NumberHelper.compareValue(applyAbleAmt,BigDecimal.ZERO) <= 0){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据查询结果填充付款条目明细
     *
     * @param tempContractPayItem 付款条目对象
     * @param projectMap            项目id与项目对象映射集合
     * @param taskCompileMap        来源对象与任务完成情况映射集合 key：来源数据类型，value: oid为key，任务完成情况为value的Map
     * @param queryResult           查询结果
     */
    @Override
    protected void fillContractPayItemEntry(DynamicObject tempContractPayItem,
                                            Map<Long, DynamicObject> projectMap, Map<String, Map<Object, String>> taskCompileMap, DynamicObject queryResult) {
        // Copies one query row onto the ledger row and adds derived values. The contract is read
        // without a null check, so every row reaching here must carry a contract.
        Long contractPayItemId = queryResult.getLong("id");
        tempContractPayItem.set("id", contractPayItemId);
        DynamicObject contract = queryResult.getDynamicObject("contract");
        tempContractPayItem.set("contract", contract);
        DynamicObject project = contract.getDynamicObject("project");
        // The project is replaced by the object in projectMap under the contract project's id; if
        // the map has no such id, the ledger project is set to null.
        if (project != null) {
            DynamicObject projectApproval = projectMap.get((Long) project.getPkValue());
            tempContractPayItem.set("project", projectApproval);
        }
        //支出类型
        tempContractPayItem.set("paytype", queryResult.get("paytype"));
        //供应商
        tempContractPayItem.set("supplier", queryResult.get("supplier"));
        //币别
        DynamicObject tempCurrency = queryResult.getDynamicObject("currency");
        tempContractPayItem.set("currency", tempCurrency);

        //含税金额
        tempContractPayItem.set("payamount", queryResult.get("payamount"));
        //已申请金额
        tempContractPayItem.set("appliedamt", queryResult.get("appliedamt"));
        //已申请金额（含在途）
        tempContractPayItem.set("appliedcomamt", queryResult.get("appliedcomamt"));
        //可申请金额
        BigDecimal applyAbleAmt = NumberHelper.subtract(queryResult.get("payamount"), queryResult.get("appliedcomamt"));
        // appliableamt is computed here rather than copied, and the same value is reused below for
        // stdappliableamt.
        tempContractPayItem.set("appliableamt", applyAbleAmt);
        //已报销金额
        tempContractPayItem.set("reimbursedamt", queryResult.get("reimbursedamt"));
        //已报销金额（含在途）
        tempContractPayItem.set("reimbursedcomamt", queryResult.get("reimbursedcomamt"));
        //可报销金额
        tempContractPayItem.set("reimbursableamt", queryResult.get("reimbursableamt"));
        //已实付金额
        tempContractPayItem.set("paidamt", queryResult.get("paidamt"));
        //已实付金额（含在途）
        tempContractPayItem.set("paidcomamt", queryResult.get("paidcomamt"));
        //未实付金额
        tempContractPayItem.set("unpaidamt", queryResult.get("unpaidamt"));
        //计划付款时间
        tempContractPayItem.set("planpaytime", queryResult.get("planpaytime"));
        //付款方式
        tempContractPayItem.set("payway", queryResult.get("payway"));
        //付款比例%
        tempContractPayItem.set("paypercent", queryResult.get("paypercent"));
        //控制策略
        tempContractPayItem.set("ctrlstrategy", queryResult.get("ctrlstrategy"));
        //条目名称
        tempContractPayItem.set("name", queryResult.getString("name"));
        //支付频次
        tempContractPayItem.set("payfeq", queryResult.get("payfeq"));

        //付款节点设置来源/里程碑/任务
        String nodeSettingSource = queryResult.getString("nodesettingsource");
        tempContractPayItem.set("nodesettingsource", nodeSettingSource);
        //付款节点设置
        DynamicObject nodeSetting = queryResult.getDynamicObject("nodesetting");
        tempContractPayItem.set("nodesetting", nodeSetting);

        //说明
        tempContractPayItem.set("remarks", queryResult.get("remarks"));
        //已实付金额
        tempContractPayItem.set("paidamount", queryResult.get("paidamount"));

        // unpayamount is payamount minus paidamount with a missing value taken as zero, e.g. 1000
        // and null give 1000. It is separate from unpaidamt, which is copied as stored.
        BigDecimal payAmount = queryResult.getBigDecimal("payamount") != null ? queryResult.getBigDecimal("payamount") : BigDecimal.ZERO;
        BigDecimal paidAmount = queryResult.getBigDecimal("paidamount") != null ? queryResult.getBigDecimal("paidamount") : BigDecimal.ZERO;
        tempContractPayItem.set("unpayamount", payAmount.subtract(paidAmount));

        // The rate starts at 1 and stdcurrency at the item currency, so a single-currency contract
        // gets base-currency amounts equal to the original ones.
        BigDecimal exChangeRate = BigDecimal.ONE;
        //本位币
        tempContractPayItem.set("stdcurrency",tempCurrency);
        // A multi-currency contract uses its own non-zero exchange rate and its stdcurrency. For
        // example, a rate of 6.5 and payamount 100 give stdpayamount 650, while a null or zero
        // rate keeps 1.
        if(contract.getBoolean("ismulticurrency")){
            //多币别合同 本位币金额=汇率*金额，汇率取合同的"汇率"字段，为空或为0时取1
            BigDecimal contractExChangeRate = contract.getBigDecimal("exchangerate");
            exChangeRate = (contractExChangeRate != null && contractExChangeRate.compareTo(BigDecimal.ZERO) != 0) ? contractExChangeRate :
                    exChangeRate;
            tempContractPayItem.set("stdcurrency",contract.getDynamicObject("stdcurrency"));
        }
        //本位币含税金额
        tempContractPayItem.set("stdpayamount",NumberHelper.multiply(exChangeRate,queryResult.get("payamount")));
        //本位币已申请金额
        tempContractPayItem.set("stdappliedamt",NumberHelper.multiply(exChangeRate,queryResult.get("appliedamt")));
        //本位币已申请金额（含在途）
        tempContractPayItem.set("stdappliedcomamt",NumberHelper.multiply(exChangeRate,queryResult.get("appliedcomamt")));
        //本位币可申请金额
        tempContractPayItem.set("stdappliableamt",NumberHelper.multiply(exChangeRate,applyAbleAmt));
        //本位币已报销金额
        tempContractPayItem.set("stdreimbursedamt",NumberHelper.multiply(exChangeRate,queryResult.get("reimbursedamt")));
        //本位币已报销金额（含在途）
        tempContractPayItem.set("stdreimbursedcomamt",NumberHelper.multiply(exChangeRate,queryResult.get("reimbursedcomamt")));
        //本位币可报销金额
        tempContractPayItem.set("stdreimbursableamt",NumberHelper.multiply(exChangeRate,queryResult.get("reimbursableamt")));
        //本位币已实付金额
        tempContractPayItem.set("stdpaidamt",NumberHelper.multiply(exChangeRate,queryResult.get("paidamt")));
        //本位币已实付金额（含在途）
        tempContractPayItem.set("stdpaidcomamt",NumberHelper.multiply(exChangeRate,queryResult.get("paidcomamt")));
        //本位币未实付金额
        tempContractPayItem.set("stdunpaidamt",NumberHelper.multiply(exChangeRate,queryResult.get("unpaidamt")));

        // Task details are filled only when the node setting comes from a task and the completion
        // map has an entry for the task source; that inner map is keyed by the node setting's
        // primary key.
        Map<Object, String> taskMessageMap = taskCompileMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        if(taskMessageMap != null && nodeSetting != null &&
                StringUtils.equals(nodeSettingSource,NodeSettingSourceEnum.PMBS_TASK.getValue())){
            //任务完成情况
            String taskStatus = taskMessageMap.get(nodeSetting.getPkValue());
            // An empty status leaves taskcompletestatus untouched instead of overwriting it.
            if(StringUtils.isNotEmpty(taskStatus)){
                tempContractPayItem.set("taskcompletestatus", taskStatus);
            }
            //取来源任务最新版本的完成百分比
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),"pmpt_task");
            // The node setting is reloaded as a pmpt_task to reach its sourcetask. A second load
            // then finds the task with that sourcetask and islatest set to yes, so the percent
            // shown comes from the latest version of the task rather than the linked one.
            QFilter sourceFilter = new QFilter("sourcetask", "=", nodeSetting.getDynamicObject("sourcetask").getPkValue());
            QFilter isLatestFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue());
            DynamicObject task = BusinessDataServiceHelper.loadSingle("pmpt_task", "percent",
                    new QFilter[]{sourceFilter, isLatestFilter});
            tempContractPayItem.set("taskpercent",task.getBigDecimal("percent"));

        }

    }

    /**
     * Names planpaytime as the ledger's time field, the same field whose conditions
     * setCustomFilter widens to admit empty dates.
     */
    @Override
    protected String getTimePropertyName(){
        return "planpaytime";
    }

    /**
     * 根据选中行的数据 下推单据
     *
     * @param args 入参
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation: the selection is read and pushed to the list selection before
        // the operate key is checked.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //获取选中数据
        DynamicObject[] selectContractPayItem = getSelectContractPayItem();
        setBillListSelectRows(selectContractPayItem);

        // Only the two launch operations are checked here; every other operation goes on after the
        // parent handling.
        if (LAUNCHPAYAPPLYSIGLECON.equals(operateKey) || LAUNCHPAYAPPLY.equals(operateKey)) {
            if (selectContractPayItem == null || selectContractPayItem.length == 0) {
                getView().showErrorNotification(ResManager.loadKDStringExt("请选择要执行的数据。", "ContractPayItemBookPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                args.setCancel(false);
                return;
            }
            //key: id value:用于多语言的提示消息
            Map<Long, Map<String, StringBuilder>> selectRowCheckMessages = new HashMap<>(selectContractPayItem.length);
            Map<Long, DynamicObject> contractPayItemIdMap = new HashMap<>(selectContractPayItem.length);
            boolean hasStrongMessage = false, hasWeakMessage = false;
            Date currentDate = DateUtil.getCurrentDate();
            // Task completion data for the whole selection is fetched once, before the per-row
            // loop.
            Map<String, Map<Object, String>> taskCompileMap = ContractPayItemHelper.getSrcObjCompleteMap(selectContractPayItem);
            String WEAK = CtrlStrategyEnum.WEAK.getValue(),STRONG = CtrlStrategyEnum.STRONG.getValue();

            //校验合同付款申请单占用
            Set<Long> contractIds = Arrays.stream(selectContractPayItem).filter(e -> e.getDynamicObject("contract") != null).map(e -> e.getDynamicObject("contract").getLong("id")).collect(Collectors.toSet());
            checkContractInPayReqOnSumbit(contractIds);

            for (int i = 0; i < selectContractPayItem.length; i++) {
                DynamicObject tempContractPayItem = selectContractPayItem[i];
                Long tempContractPayItemId = tempContractPayItem.getLong("id");
                DynamicObject contract = tempContractPayItem.getDynamicObject("contract");
                // An item without a contract is skipped entirely: it gets no message entry and can
                // neither block nor warn.
                if (contract == null) {
                    continue;
                }
                contractPayItemIdMap.put(tempContractPayItemId, tempContractPayItem);
                HashMap<String, StringBuilder> tipMessageMap = new HashMap<>(8);
                selectRowCheckMessages.put(tempContractPayItemId, tipMessageMap);

                boolean taskStatus = getTaskStatus(taskCompileMap, tempContractPayItem);
                boolean hasStrongControl = false;
                StringBuilder strongInfo = tipMessageMap.getOrDefault(STRONG, new StringBuilder());
                tipMessageMap.put(STRONG, strongInfo);
                boolean hasWeakControl = false;
                StringBuilder weakInfo = tipMessageMap.getOrDefault(WEAK, new StringBuilder());
                tipMessageMap.put(WEAK, weakInfo);

                // For an unfinished task, strategy "strong" blocks and "weak" only warns. Any
                // other strategy ignores the task state.
                if (!taskStatus) {
                    String ctrlStrategy = tempContractPayItem.getString("ctrlstrategy");
                    if (StringUtils.equals(ctrlStrategy, "strong")) {
                        strongInfo.append(ResManager.loadKDString("对应的任务还未完成，无法发起合同支付请款。", "ContractPayItemBookPlugin_33", "pmgt-pmbs-formplugin", new Object[0]));
                        hasStrongControl = true;
                    } else if (StringUtils.equals(ctrlStrategy, "weak")) {
                        weakInfo.append(ResManager.loadKDString("对应的任务还未完成，是否发起合同支付请款？", "ContractPayItemBookPlugin_34", "pmgt-pmbs-formplugin", new Object[0]));
                        hasWeakControl = true;
                    }
                }
                Date planPayTime = tempContractPayItem.getDate("planpaytime");
                // Warns that the item is not yet due when the current day sorts before the planned
                // day, unless the task check already blocked the row. For example, a plan date of
                // tomorrow gives a weak message, while an item with no plan date never gets this
                // warning.
                if (planPayTime != null && !hasStrongControl && DateUtil.compareByDay(currentDate, planPayTime) < 0) {
                    weakInfo.append(ResManager.loadKDString("付款条目还未到期，是否发起合同支付请款？", "ContractPayItemBookPlugin_35", "pmgt-pmbs-formplugin", new Object[0]));
                    hasWeakControl = true;
                }
                String contractpaycontrol = contract.getString("contractpaycontrol");
                // A contract whose payment control is "settlecontrol" always blocks, whatever its
                // task or date state. This text is added after any weak message already built for
                // the row.
                if ("settlecontrol".equals(contractpaycontrol)) {
                    strongInfo.append(ResManager.loadKDString("合同付款控制方式为按合同结算控制，不可由条目台账下推付款单。", "ContractPayItemBookPlugin_36", "pmgt-pmbs-formplugin", new Object[0]));
                    hasStrongControl = true;
                }
                // The row flags are combined into selection-wide flags, so one blocked row decides
                // the outcome for all of them.
                if (hasStrongControl) {
                    hasStrongMessage = true;
                }
                if (hasWeakControl) {
                    hasWeakMessage = true;
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            String controlKey;
            // Strong outranks weak: if any row is blocked, only blocking messages are shown and
            // weak ones are left out. With no message of either kind, the push runs at once.
            if (hasStrongMessage) {
                controlKey = STRONG;
            } else if (hasWeakMessage) {
                controlKey = WEAK;
            } else {
                args.setCancel(false);
                // The single-contract launch maps to the single-contract push, and the pre-launch
                // maps to the multi-contract push.
                if (LAUNCHPAYAPPLYSIGLECON.equals(operateKey)) {
                    getView().invokeOperation(PUSHPAYAPPLYSINGLECON);
                } else if (LAUNCHPAYAPPLY.equals(operateKey)) {
                    getView().invokeOperation(PUSHPAYAPPLYMULCON);
                }
                return;
            }

            // One line per row, as item name, a colon, the message, then CRLF. Rows with empty
            // text under the chosen key are skipped, and lines follow HashMap order, not selection
            // order.
            for (Map.Entry<Long, Map<String, StringBuilder>> rowCheckMessageEntry : selectRowCheckMessages.entrySet()) {
                Long key = rowCheckMessageEntry.getKey();
                Map<String, StringBuilder> messageEntryValue = rowCheckMessageEntry.getValue();
                StringBuilder messageBuilder = messageEntryValue.get(controlKey);
                if (StringUtils.isEmpty(messageBuilder)) {
                    continue;
                }
                DynamicObject contractPayItem = contractPayItemIdMap.get(key);
                String payItemName = contractPayItem.getString("name");
                stringBuilder.append(payItemName);
                stringBuilder.append(':');
                stringBuilder.append(messageBuilder);
                stringBuilder.append("\r\n");
            }
            if (hasStrongMessage) {
                getView().showMessage(ResManager.loadKDStringExt("无法下推。", "ContractPayItemBookPlugin_4", "pmgt-pmbs-formplugin", new Object[0]), stringBuilder.toString(), MessageTypes.Default);
            } else if (hasWeakMessage) {
                // The callback id is the operate key, which confirmCallBack uses to choose which
                // push to invoke after Yes.
                getView().showConfirm(ResManager.loadKDString("提示信息", "ContractPayItemBookPlugin_5", "pmgt-pmbs-formplugin", new Object[0]), stringBuilder.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
            }

        }
    }

    /**
     * 将自定义的指定列添加到jsonObject
     *
     * @param contractPayItemEntry 付款条目
     * @param jsonObject           Json对象
     * @return 付款条目是否关联合同
     */
    @Override
    protected boolean putContractPayItemToJsonObject(DynamicObject contractPayItemEntry, JSONObject jsonObject) {
        // A pre-collection pay type is shown with the prepayment label. Every other value uses its
        // own combo label from the ledger form.
        String payType = contractPayItemEntry.getString("paytype");
        String payTypeName;
        if (ContractPayTypeEnum.PRECOLLECTMENT.getValue().equals(payType)) {
            payTypeName = ComboItemHelper.getName("pmbs_contractpayitembook", null, null, "paytype", ContractPayTypeEnum.PREPAYMENT.getValue());
        }else{
            payTypeName = ComboItemHelper.getName("pmbs_contractpayitembook", null, null, "paytype", payType);
        }
        jsonObject.put("paytype", payTypeName);
        DynamicObject currency = contractPayItemEntry.getDynamicObject("currency");
        jsonObject.put("currency", currency != null ? currency.getString("name") : "");

        // Amounts are rounded HALF_UP to the currency's amtprecision, or to 10 places when there
        // is no currency; with precision 2, 12.345 becomes 12.35. The amount fields are read
        // without null checks.
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        jsonObject.put("payamount",contractPayItemEntry.getBigDecimal("payamount").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliedamt", contractPayItemEntry.getBigDecimal("appliedamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliedcomamt",contractPayItemEntry.getBigDecimal("appliedcomamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliableamt",contractPayItemEntry.getBigDecimal("appliableamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("reimbursedamt",contractPayItemEntry.getBigDecimal("reimbursedamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("reimbursedcomamt",contractPayItemEntry.getBigDecimal("reimbursedcomamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("reimbursableamt",contractPayItemEntry.getBigDecimal("reimbursableamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("paidamount",contractPayItemEntry.getBigDecimal("paidamount").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("unpayamount",contractPayItemEntry.getBigDecimal("unpayamount").setScale(precision, RoundingMode.HALF_UP));

        // Enum codes are turned into display names, and a code with no matching enum gives an
        // empty string.
        String taskCompileStatus = contractPayItemEntry.getString("taskcompletestatus");
        TaskCompleteStateEnum taskComplileEnumByValue = TaskCompleteStateEnum.getEnumByValue(taskCompileStatus);
        jsonObject.put("taskcompletestatus", taskComplileEnumByValue != null ? taskComplileEnumByValue.getName() : "");
        Date planTime = contractPayItemEntry.getDate("planpaytime");
        jsonObject.put("planpaytime",planTime != null ? DateUtil.formatShortDate(planTime) : "");

        DynamicObject nodeSetting = contractPayItemEntry.getDynamicObject("nodesetting");
        if(nodeSetting != null){
            // The node setting's entity type decides the label: a work execution uses its
            // localized workitem text, any other type uses its name.
            String nodeSettingForm = nodeSetting.getDynamicObjectType().getName();
            if("pmbs_workexecution".equals(nodeSettingForm)){
                jsonObject.put("nodesetting",nodeSetting.getLocaleString("workitem"));
            }else{
                jsonObject.put("nodesetting",nodeSetting.getString("name"));
            }
        }else{
            jsonObject.put("nodesetting", "");
        }

        String ctrlStrategy = contractPayItemEntry.getString("ctrlstrategy");
        CtrlStrategyEnum ctrlStrategyEnum = CtrlStrategyEnum.getEnumByValue(ctrlStrategy);
        jsonObject.put("ctrlstrategy",ctrlStrategyEnum != null ? ctrlStrategyEnum.getName() : "");

        String itemName = contractPayItemEntry.getString("name");
        jsonObject.put("name", itemName != null ? itemName : "");

        // Item-level columns are already filled at this point. Without a contract the method
        // returns false and the contract, project, org, frequency, pay way, percent and remark
        // columns stay out of the object.
        DynamicObject contract = contractPayItemEntry.getDynamicObject("contract");
        if (contract == null){
            return false;
        }

        jsonObject.put("contract", contract.getString("billname"));
        DynamicObject contractstatus = contract.getDynamicObject("contractstatus");
        jsonObject.put("contractstatus", contractstatus != null ? contractstatus.getString("name") : "");

        DynamicObject contractType = contract.getDynamicObject("contracttype");
        jsonObject.put("contracttype", contractType != null ? contractType.getString("name") : "");

        // contractproject comes from the contract's project, while projectstatus comes from the
        // ledger row's own project field, which fillContractPayItemEntry set from projectMap.
        DynamicObject project = contract.getDynamicObject("project");
        jsonObject.put("contractproject", project != null ? project.getString("name") : "");

        DynamicObject pro = contractPayItemEntry.getDynamicObject("project");
        if (pro != null){
            DynamicObject proStatus = pro.getDynamicObject("prostatus");
            jsonObject.put("projectstatus", proStatus != null ? proStatus.getString("name") : "");
        }else {
            jsonObject.put("projectstatus", "");
        }

        DynamicObject org = contract.getDynamicObject("org");
        jsonObject.put("org", org != null ? org.getString("name") : "");

        String payFeq = contractPayItemEntry.getString("payfeq");
        ContractPayFeqEnum payFeqEnum = ContractPayFeqEnum.getEnumByValue(payFeq);
        jsonObject.put("payfeq", payFeqEnum != null ? payFeqEnum.getName() : "");
        DynamicObject payWay = contractPayItemEntry.getDynamicObject("payway");
        jsonObject.put("payway", payWay != null ? payWay.getString("name") : "");

        BigDecimal payPercent = contractPayItemEntry.getBigDecimal("paypercent");
        // The percentage is kept to 4 decimals HALF_UP, e.g. 33.33335 becomes 33.3334.
        jsonObject.put("paypercent", payPercent.setScale(4, RoundingMode.HALF_UP));
        String remarks = contractPayItemEntry.getString("remarks");
        jsonObject.put("remarks", StringUtils.defaultString(remarks));
        return true;
    }

    /**
     * 查询占用合同的已提交单据（合同付款申请单、付款申请单）
     * @param contractIds 合同id集合
     * @return key：合同id，value：单据标识与单据的映射
     */
    protected Map<Long, Map<String, DynamicObject>> checkContractInPayReqOnSumbit(Set<Long> contractIds){
        // A null set returns null, while an empty set still runs both queries.
        if(contractIds == null){
            return null;
        }
        // Keyed by contract id, with an inner key of entity name. A later bill of the same entity
        // for the same contract overwrites the earlier one, so at most one bill per entity is kept
        // for each contract.
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(contractIds.size());
        //合同付款申请单
        QFilter filter = new QFilter("billstatus", "=", "B");
        filter.and(new QFilter("contract.id", "in", contractIds));
        DynamicObject[] payReqSingleCons = BusinessDataServiceHelper.load("pmct_applymentpay", String.join(",","contract", "billno", "billname"), new QFilter[]{filter});
        for(DynamicObject payReq : payReqSingleCons){
            DynamicObject contract = payReq.getDynamicObject("contract");
            long contractId = contract.getLong("id");
            Map<String, DynamicObject> payReqSingleConMap = result.getOrDefault(contractId, new HashMap<>(4));
            payReqSingleConMap.put("pmct_applymentpay", payReq);
            result.put(contractId, payReqSingleConMap);
        }
        //付款申请单
        QFilter entryFilter = new QFilter("billstatus", "=", "B");
        // Payment applications are matched through entry contracts. All entries of a matched bill
        // are walked, so one bill is filed under every contract on its entries, including
        // contracts outside the given set.
        entryFilter.and(new QFilter("entryentity.entrycontract.id","in",contractIds));
        DynamicObject[] payReqs = BusinessDataServiceHelper.load("pmct_paymentapply", String.join(",","billno", "billname","entryentity","entrycontract"), new QFilter[]{entryFilter});
        for(DynamicObject payReq : payReqs){
            DynamicObjectCollection entryes = payReq.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryes) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                long contractId = contract.getLong("id");
                Map<String, DynamicObject> payReqSingleConMap = result.getOrDefault(contractId, new HashMap<>(4));
                payReqSingleConMap.put("pmct_paymentapply", payReq);
                result.put(contractId, payReqSingleConMap);
            }
        }
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        // Makes this plugin receive before-F7-select events from fields in the filtercontainerap
        // filter panel.
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    protected String getAllProperty() {
        // Field list as one comma-separated string. It covers the amount, status, node and filter
        // fields that this class reads and writes on ledger rows, including the derived paidamount
        // and unpayamount.
        return "masterid, status, enable, supplier, paytype, payfeq, payway, paypercent, payamount, planpaytime, remarks, " +
                "reimbursedamt, reimbursedcomamt, reimbursableamt, paidamt, paidcomamt, unpaidamt, source, payplansource, " +
                "contract, autogenerated, creator, createtime, modifier, modifytime, payplanentryid, performentryid, " +
                "currency, billno, paydirection, nodesettingsource, nodesetting, name, ctrlstrategy, appliedamt, " +
                "appliedcomamt, appliableamt, taskcompletestatus, org, iscompletefullapply, ispayoff," +
                "paidamount,unpayamount";
    }

    /**
     * 二次确认
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer acts. The callback id is the operate key given in beforeDoOperation;
        // the selection is read and set on the list again before the matching push runs.
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            String key = messageBoxClosedEvent.getCallBackId();
            if(StringUtils.equals(LAUNCHPAYAPPLY, key)){
                DynamicObject[] selectContractPayItem = getSelectContractPayItem();
                setBillListSelectRows(selectContractPayItem);
                getView().invokeOperation(PUSHPAYAPPLYMULCON);
            }
            if (StringUtils.equals(LAUNCHPAYAPPLYSIGLECON, key)){
                DynamicObject[] selectContractPayItem = getSelectContractPayItem();
                setBillListSelectRows(selectContractPayItem);
                getView().invokeOperation(PUSHPAYAPPLYSINGLECON);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        // After the trackdowndata operation, an empty selection shows an error. Otherwise the
        // selected rows are set on the list and the trackdown operation is invoked.
        if(StringUtils.equals(TRACKDOWNDATA,key)){
            DynamicObject[] selectContractPayItem = getSelectContractPayItem();
            if(selectContractPayItem == null || selectContractPayItem.length == 0){
                getView().showErrorNotification(ResManager.loadKDStringExt("请选择要执行的数据。", "ContractPayItemBookPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                return;
            }
            setBillListSelectRows(selectContractPayItem);
            getView().invokeOperation("trackdown");
        }
    }

    @Override
    protected String getContractItemEntryEntityId(){
        // Entry entity that holds the ledger's payment item rows.
        return CONTRACTPAYITEMENTITY;
    }

    @Override
    protected String getContractItemEntityId(){
        // Form id, also used in putContractPayItemToJsonObject to look up pay type labels.
        return "pmbs_contractpayitembook";
    }

    @Override
    protected String getContractItemEntityName(){
        // Localized display name of the ledger.
        return ResManager.loadKDString("合同付款条目台账", "ContractPayItemBookPlugin_6", "pmgt-pmbs-formplugin", new Object[0]);
    }

    @Override
    protected Map<String,String> getContractItemHeaderMap(){
        // A LinkedHashMap keeps insertion order, so headers come back in the order they are put.
        // Each key matches a key written by putContractPayItemToJsonObject, and 32 slots cover the
        // 26 entries.
        Map<String,String> contractPayItemHeaderMap = new LinkedHashMap<>(32);
        contractPayItemHeaderMap.put("paytype",ResManager.loadKDString("支出类型",
                "ContractPayItemBookPlugin_7", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("currency",ResManager.loadKDString("币别",
                "ContractPayItemBookPlugin_8", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("payamount",ResManager.loadKDString("含税金额",
                "ContractPayItemBookPlugin_9", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("appliedamt",ResManager.loadKDString("已申请金额",
                "ContractPayItemBookPlugin_10", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("appliedcomamt",ResManager.loadKDString("已申请金额（含在途）",
                "ContractPayItemBookPlugin_11", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("appliableamt",ResManager.loadKDString("可申请金额",
                "ContractPayItemBookPlugin_12", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("reimbursedamt",ResManager.loadKDString("已报销金额",
                "ContractPayItemBookPlugin_13", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("reimbursedcomamt",ResManager.loadKDString("已报销金额（含在途）",
                "ContractPayItemBookPlugin_14", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("reimbursableamt",ResManager.loadKDString("可报销金额",
                "ContractPayItemBookPlugin_15", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("paidamount",ResManager.loadKDString("已实付金额",
                "ContractPayItemBookPlugin_16", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("unpayamount",ResManager.loadKDString("未实付金额",
                "ContractPayItemBookPlugin_17", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("taskcompletestatus",ResManager.loadKDString("任务完成状态",
                "ContractPayItemBookPlugin_18", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("planpaytime",ResManager.loadKDString("计划付款日期",
                "ContractPayItemBookPlugin_19", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("nodesetting",ResManager.loadKDString("付款节点设置",
                "ContractPayItemBookPlugin_20", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("ctrlstrategy",ResManager.loadKDString("控制策略",
                "ContractPayItemBookPlugin_21", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("name",ResManager.loadKDString("条目名称",
                "ContractPayItemBookPlugin_22", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("contract",ResManager.loadKDString("合同",
                "ContractPayItemBookPlugin_23", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("contractstatus",ResManager.loadKDString("合同状态",
                "ContractPayItemBookPlugin_24", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("contracttype",ResManager.loadKDString("合同类型",
                "ContractPayItemBookPlugin_25", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("contractproject",ResManager.loadKDString("项目",
                "ContractPayItemBookPlugin_26", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("projectstatus",ResManager.loadKDString("项目状态",
                "ContractPayItemBookPlugin_27", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("org",ResManager.loadKDString("业务组织",
                "ContractPayItemBookPlugin_28", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("payfeq",ResManager.loadKDString("支付频次",
                "ContractPayItemBookPlugin_29", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("payway",ResManager.loadKDString("付款方式",
                "ContractPayItemBookPlugin_30", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("paypercent",ResManager.loadKDString("付款比例（%）",
                "ContractPayItemBookPlugin_31", "pmgt-pmbs-formplugin", new Object[0]));
        contractPayItemHeaderMap.put("remarks",ResManager.loadKDString("说明","ContractPayItemBookPlugin_32", "pmgt-pmbs-formplugin", new Object[0]));
        return contractPayItemHeaderMap;
    }


}
