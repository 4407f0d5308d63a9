/*
 * Drives the contract collection-item ledger list: it supplies the collection-side pieces (loaded
 * properties, entity ids, column headers, row filling, export conversion and filters) to the base
 * item-book plugin. Custom filter values go through the page cache. removeCustomControlFilter
 * pulls them out of the list's filter event and stores them. setCustomFilter and
 * isCheckFitFilterCondition read them back later, so those two only see what the last filter event
 * stored. Launching an income application runs per-row checks in beforeDoOperation, then either
 * blocks, asks for confirmation (finished in confirmCallBack), or directly invokes the push
 * operation.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractPayFeqEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.ComboItemHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同收款条目台账
 *
 */
public class ContractColItemBookPlugin extends AbstractContractItemBookPlugin {

    /**
     * Filter property and page-cache key. Like the two keys below and ORG, it is written in
     * removeCustomControlFilter and read back when the query and row filter are built.
     */
    private static final String TASKCOMPLETESTATUS = "taskcompletestatus";

    /**
     * 是否已完全合同应收
     */
    private static final String ISCOMPLETEFULLAPPLY = "iscompletefullapply";

    /**
     * 是否已收款完毕
     */
    private static final String ISCOLLECTIONOFF = "iscollectionoff";

    /**
     * Page-cache key holding the selected organization ids as a JSON array string.
     */
    private static final String ORG ="org";

    /**
     * The user-facing launch operation only runs checks; the push operation is what gets invoked
     * once the checks pass or the user confirms.
     */
    private static final String LAUNCHINCOMEAPPLY = "launchincomeapply";
    private static final String PUSHINCOMEAPPLY = "pushincomeapply";
    /**
     * Clicking the track-down-data operation leads afterDoOperation to invoke the real track-down
     * operation on the selected rows.
     */
    private static final String TRACKDOWNDATA = "trackdowndata";
    private static final String TRACKDOWN = "trackdown";


    /**
     * Runs the launch checks before the income application is pushed. A strong-control hit on any
     * row blocks the whole batch with a message. Weak hits only trigger a yes/no confirmation.
     * With no hits, it pushes directly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The selection is loaded and handed to setBillListSelectRows for every operation, before
        // the operate key is checked. This way the push invoked later acts on these same items.
        DynamicObject[] selectContractPayItem = getSelectContractPayItem();
        setBillListSelectRows(selectContractPayItem);
        if (StringUtils.equals(operateKey, LAUNCHINCOMEAPPLY)) {
            if (selectContractPayItem == null || selectContractPayItem.length == 0) {
                this.getView().showErrorNotification(ResManager
                        .loadKDStringExt("请选择要执行的数据。", "ContractColItemBookPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                args.setCancel(false);
                return;
            }
            // 校验选中的行中是否满足条件发起合同应收，返回已选择的行中不满足条件的信息，对不同的控制需要进行处理。
            Map<Long, Map<String, StringBuilder>> selectRowCheckMessages = new HashMap<>(selectContractPayItem.length);
            // Task completion states grouped by node-setting source and then by node primary key.
            // getTaskStatus reads it to decide whether the item's node task is finished.
            Map<String, Map<Object, String>> taskCompileMap = ContractPayItemHelper.getSrcObjCompleteMap(selectContractPayItem);
            Map<Long, DynamicObject> contractColItemIdMap = new HashMap<>(selectContractPayItem.length);
            boolean hasStrongMessage = false;
            boolean hasWeakMessage = false;
            String WEAK = CtrlStrategyEnum.WEAK.getValue();
            String STRONG = CtrlStrategyEnum.STRONG.getValue();
            Date currentDate = DateUtil.getCurrentDate();
            for (int i = 0; i < selectContractPayItem.length; i++) {
                DynamicObject tempContractColItem = selectContractPayItem[i];
                Long tempContractColItemId = tempContractColItem.getLong("id");
                DynamicObject contract = tempContractColItem.getDynamicObject("contract");
                // Items without a contract are skipped before they get a message map. They can
                // never be blocked or listed, and the id map only holds rows that were checked.
                if (contract == null) {
                    continue;
                }
                contractColItemIdMap.put(tempContractColItemId, tempContractColItem);
                HashMap<String, StringBuilder> tipMessageMap = new HashMap<>(8);
                selectRowCheckMessages.put(tempContractColItemId, tipMessageMap);
                // 对任务中心的任务进行根据控制策略进行判断是否需要提示用户。
                boolean taskStatus = getTaskStatus(taskCompileMap, tempContractColItem);
                boolean hasStrongControl = false;
                // The map is new for each row, so getOrDefault always yields a fresh builder. Both
                // builders are registered so the later lookup by controlKey never returns null.
                StringBuilder strongInfo = tipMessageMap.getOrDefault(STRONG, new StringBuilder());
                tipMessageMap.put(STRONG, strongInfo);
                boolean hasWeakControl = false;
                StringBuilder weakInfo = tipMessageMap.getOrDefault(WEAK, new StringBuilder());
                tipMessageMap.put(WEAK, weakInfo);
                // An unfinished task blocks the row under the strong strategy and only asks under
                // the weak one. Any other strategy value adds nothing.
                if (!taskStatus) {
                    String ctrlStrategy = tempContractColItem.getString("ctrlstrategy");
                    if (StringUtils.equals(ctrlStrategy, CtrlStrategyEnum.STRONG.getValue())) {
                        strongInfo.append(ResManager.loadKDString("对应的任务还未完成，无法发起合同应收。", "ContractColItemBookPlugin_30", "pmgt-pmbs-formplugin", new Object[0]));
                        hasStrongControl = true;
                    } else if (StringUtils.equals(ctrlStrategy, CtrlStrategyEnum.WEAK.getValue())) {
                        weakInfo.append(ResManager.loadKDString("对应的任务还未完成，是否发起合同应收？", "ContractColItemBookPlugin_31", "pmgt-pmbs-formplugin", new Object[0]));
                        hasWeakControl = true;
                    }
                }
                Date collectectTime = tempContractColItem.getDate("plancollecttime");
                // The due-date check is skipped for rows already blocked. If today is earlier than
                // the planned collection day, compareByDay is negative and a weak "not yet due"
                // note is added, even under the strong strategy.
                if (collectectTime != null && !hasStrongControl) {
                    if (DateUtil.compareByDay(currentDate, collectectTime) < 0) {
                        weakInfo.append(ResManager.loadKDString("收款条目还未到期，是否发起合同应收？", "ContractColItemBookPlugin_32", "pmgt-pmbs-formplugin", new Object[0]));
                        hasWeakControl = true;
                    }
                }
                if (hasStrongControl) {
                    hasStrongMessage = true;
                }
                if (hasWeakControl) {
                    hasWeakMessage = true;
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            String controlKey;
            // Strong wins over weak across the whole batch. With row A blocked and row B only
            // weak, controlKey is STRONG, only A is listed, and nothing is pushed.
            if (hasStrongMessage) {
                controlKey = STRONG;
            } else if (hasWeakMessage) {
                controlKey = WEAK;
            } else {
                // 都没有信息的情况下说明没有控制，进行后面操作
                args.setCancel(false);
                getView().invokeOperation(PUSHINCOMEAPPLY);
                return;
            }
            // Builds one line per row as "name:messages". Rows with an empty builder for the
            // chosen level are left out.
            for (Map.Entry<Long, Map<String, StringBuilder>> rowCheckMessageEntry : selectRowCheckMessages.entrySet()) {
                Long key = rowCheckMessageEntry.getKey();
                Map<String, StringBuilder> messageEntryValue = rowCheckMessageEntry.getValue();
                StringBuilder messageBuilder = messageEntryValue.get(controlKey);
                if (StringUtils.isEmpty(messageBuilder)) {
                    continue;
                }
                DynamicObject contractColItem = contractColItemIdMap.get(key);
                String payItemName = contractColItem.getString("name");
                stringBuilder.append(payItemName);
                stringBuilder.append(':');
                stringBuilder.append(messageBuilder);
                stringBuilder.append("\r\n");
            }

            // The strong case only shows the message. The weak case opens a confirmation whose
            // callback id is the launch operate key, which confirmCallBack matches.
            if (hasStrongMessage) {
                getView().showMessage(ResManager.loadKDStringExt("无法下推", "ContractColItemBookPlugin_4", "pmgt-pmbs-formplugin", new Object[0]), stringBuilder.toString(), MessageTypes.Default);

            } else if (hasWeakMessage) {
                this.getView().showConfirm(ResManager.loadKDString("提示信息", "ContractColItemBookPlugin_5", "pmgt-pmbs-formplugin", new Object[0]), stringBuilder.toString(),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
            }
        }
    }

    /**
     * Comma-separated list of item properties the base class loads for each ledger row.
     */
    @Override
    protected String getAllProperty() {
        return "masterid, status, billno, enable, customer, collecttype, collectfeq, collectway, collectpercent, currency, collectamount, plancollecttime, "
                + "remarks, collectedamt, collectedcomamt, uncollectedamt, contract, sourcebilltype, autogenerated, creator, createtime, modifier, modifytime, "
                + "sourcebill, paydirection, name, ctrlstrategy, nodesettingsource, nodesetting, appliedamt, appliedcomamt, appliableamt, iscompletefullapply, "
                + "iscollectionoff, taskcompletestatus, org,paidamount,unpayamount";
    }

    /**
     * Continues a weak-control launch after the user answers Yes; No or other callback ids do
     * nothing. The selection is reloaded because the dialog returns asynchronously. The push runs
     * without repeating the checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String key = messageBoxClosedEvent.getCallBackId();
            if (StringUtils.equals(LAUNCHINCOMEAPPLY, key)) {
                DynamicObject[] selectContractPayItem = getSelectContractPayItem();
                setBillListSelectRows(selectContractPayItem);
                getView().invokeOperation(PUSHINCOMEAPPLY);
            }
        }
    }

    /**
     * Turns one ledger row into display strings and scaled numbers, keyed like
     * getContractItemHeaderMap. It returns false when the row has no contract, after the
     * item-level fields have already been put into the JSON object.
     */
    @Override
    protected boolean putContractPayItemToJsonObject(DynamicObject contractColItemEntry, JSONObject jsonObject) {
        // 收款类型
        String collectType = contractColItemEntry.getString("collecttype");
        String payTypeName;
        // Prepayment items are shown with the display name of the pre-collection combo value of
        // this entity, not with their own value.
        if (ContractPayTypeEnum.PREPAYMENT.getValue().equals(collectType)) {
            payTypeName=  ComboItemHelper.getName("pmbs_contractcolitembook", null, null, "collecttype", ContractPayTypeEnum.PRECOLLECTMENT.getValue());
        }
        else{
            payTypeName=  ComboItemHelper.getName("pmbs_contractcolitembook", null, null, "collecttype", collectType);
        }
        jsonObject.put("collecttype", payTypeName);
        // 币别
        DynamicObject currency = contractColItemEntry.getDynamicObject("currency");
        jsonObject.put("currency", currency != null ? currency.getString("name") : "");
        // Amounts are rounded half-up to the currency's amount precision, or to 10 places when
        // there is no currency. For example, 12.345 at precision 2 becomes 12.35.
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        // 含税金额
        jsonObject.put("collectamount", contractColItemEntry.getBigDecimal("collectamount").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliedamt", contractColItemEntry.getBigDecimal("appliedamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliedcomamt", contractColItemEntry.getBigDecimal("appliedcomamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("appliableamt", contractColItemEntry.getBigDecimal("appliableamt").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("paidamount",contractColItemEntry.getBigDecimal("paidamount").setScale(precision, RoundingMode.HALF_UP));
        jsonObject.put("unpayamount",contractColItemEntry.getBigDecimal("unpayamount").setScale(precision, RoundingMode.HALF_UP));

        // 任务完成状态
        String taskCompileStatus = contractColItemEntry.getString("taskcompletestatus");
        TaskCompleteStateEnum taskComplileEnumByValue = TaskCompleteStateEnum.getEnumByValue(taskCompileStatus);
        jsonObject.put("taskcompletestatus", taskComplileEnumByValue != null ? taskComplileEnumByValue.getName() : "");
        // 计划收款日期
        Date planTime = contractColItemEntry.getDate("plancollecttime");
        jsonObject.put("plancollecttime", planTime != null ? DateUtil.formatShortDate(planTime) : "");
        // 收款节点设置
        DynamicObject nodeSetting = contractColItemEntry.getDynamicObject("nodesetting");
        jsonObject.put("nodesetting", nodeSetting != null ? nodeSetting.getString("name") : "");
        // 控制策略
        String ctrlStrategy = contractColItemEntry.getString("ctrlstrategy");
        CtrlStrategyEnum ctrlStrategyEnum = CtrlStrategyEnum.getEnumByValue(ctrlStrategy);
        jsonObject.put("ctrlstrategy", ctrlStrategyEnum != null ? ctrlStrategyEnum.getName() : "");
        // 条目名称
        String itemName = contractColItemEntry.getString("name");
        jsonObject.put("name", itemName != null ? itemName : "");
        //合同
        DynamicObject contract = contractColItemEntry.getDynamicObject("contract");
        // Contract-level columns need the contract, so the row stops here and is reported as
        // unusable.
        if (contract == null) {
            return false;
        }
        jsonObject.put("contract", contract.getString("billname"));
        // 合同状态
        DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
        jsonObject.put("contractstatus", contractStatus != null ? contractStatus.getString("name") : "");
        // 合同类型
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        jsonObject.put("contracttype", contractType != null ? contractType.getString("name") : "");
        // 项目
        DynamicObject project = contract.getDynamicObject("project");
        jsonObject.put("contractproject", project != null ? project.getString("name") : "");
        // 项目状态
        DynamicObject pro = contractColItemEntry.getDynamicObject("project");
        if (pro != null) {
            DynamicObject proStatus = pro.getDynamicObject("prostatus");
            jsonObject.put("projectstatus", proStatus != null ? proStatus.getString("name") : "");
        } else {
            jsonObject.put("projectstatus", "");
        }
        // 业务组织
        DynamicObject org = contract.getDynamicObject("org");
        jsonObject.put("org", org != null ? org.getString("name") : "");
        // 收款频次
        String payFeq = contractColItemEntry.getString("collectfeq");
        ContractPayFeqEnum payFeqEnum = ContractPayFeqEnum.getEnumByValue(payFeq);
        jsonObject.put("collectfeq", payFeqEnum != null ? payFeqEnum.getName() : "");
        // 收款方式
        DynamicObject payWay = contractColItemEntry.getDynamicObject("collectway");
        jsonObject.put("collectway", payWay != null ? payWay.getString("name") : "");
        // 收款比例
        BigDecimal payPercent = contractColItemEntry.getBigDecimal("collectpercent");
        // The collection percentage is always shown with four decimals, e.g. 33.33333 becomes
        // 33.3333.
        jsonObject.put("collectpercent", payPercent.setScale(4, RoundingMode.HALF_UP));
        // 说明
        String remarks = contractColItemEntry.getString("remarks");
        jsonObject.put("remarks", StringUtils.defaultString(remarks));
        return true;
    }

    /**
     * After the track-down-data operation, it checks that something is selected, syncs the
     * selection and invokes the real track-down. With no selection it only shows a notification.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals(TRACKDOWNDATA, key)) {
            DynamicObject[] selectContractPayItem = getSelectContractPayItem();
            if (selectContractPayItem == null || selectContractPayItem.length == 0) {
                this.getView().showErrorNotification(ResManager
                        .loadKDStringExt("请选择要执行的数据。", "ContractColItemBookPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                return;
            }
            setBillListSelectRows(selectContractPayItem);

            getView().invokeOperation(TRACKDOWN);
        }
    }

    /**
     * Moves the custom filters out of the list's filter list into the page cache, so the base
     * query does not receive them directly. All four keys are cleared first, so a filter the user
     * removed does not survive from the previous search.
     */
    @Override
    protected void removeCustomControlFilter(SetFilterEvent e) {
        getPageCache().remove(ORG);
        getPageCache().remove(TASKCOMPLETESTATUS);
        getPageCache().remove(ISCOMPLETEFULLAPPLY);
        getPageCache().remove(ISCOLLECTIONOFF);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        // The explicit iterator lets matching filters be removed while the list is walked. A
        // for-each loop over this list would throw on removal.
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            Object value = filter.getValue();
            if (StringUtils.equals(property, TASKCOMPLETESTATUS)) {
                // The cast expects string values for these three filters. A null value stores null
                // under the key, which later reads as empty and applies no filter.
                String taskCompleteStatus = value != null ? (String) value : null;
                getPageCache().put(TASKCOMPLETESTATUS, taskCompleteStatus);
                iterator.remove();
                continue;
            }
            if (StringUtils.equals(property, ISCOMPLETEFULLAPPLY)) {
                String isComPleterFullApply = value != null ? (String) value : null;
                getPageCache().put(ISCOMPLETEFULLAPPLY, isComPleterFullApply);
                iterator.remove();
                continue;
            }
            if (StringUtils.equals(property, ISCOLLECTIONOFF)) {
                String isPayOff = value != null ? (String) value : null;
                getPageCache().put(ISCOLLECTIONOFF, isPayOff);
                iterator.remove();
                continue;
            }
            // The organization value is normalized to a list of longs: a list is copied, an
            // Integer 5 becomes [5], and a Long is added as is. Any other type stores an empty
            // JSON array.
            if (StringUtils.equals(property, "org.id")) {
                List<Long> orgIds = new ArrayList<>(16);
                if (value instanceof List<?>) {
                    orgIds.addAll((List<Long>) value);
                } else if (value instanceof Integer) {
                    orgIds.add(((Integer) value).longValue());
                } else if (value instanceof Long) {
                    orgIds.add((Long) value);
                }
                getPageCache().put(ORG, SerializationUtils.toJsonString(orgIds));
                iterator.remove();
            }
        }
    }

    /**
     * Copies one queried item into the ledger row and derives the standard-currency amounts, the
     * applicable and unpaid amounts, the task state and the project approval.
     */
    @Override
    protected void fillContractPayItemEntry(DynamicObject tempContractPayItem, Map<Long, DynamicObject> projectMap, Map<String, Map<Object, String>> taskCompileMap, DynamicObject queryResult) {
        Long contractPayItemId = queryResult.getLong("id");
        tempContractPayItem.set("id", contractPayItemId);
        DynamicObject contract = queryResult.getDynamicObject("contract");
        tempContractPayItem.set("contract", contract);

        tempContractPayItem.set("collecttype", queryResult.get("collecttype"));
        DynamicObject tempCurrency = queryResult.getDynamicObject("currency");
        tempContractPayItem.set("currency", tempCurrency);
        // It starts with rate 1 and the item's own currency as the standard currency. For a
        // multi-currency contract the standard currency always becomes the contract's, but the
        // rate changes only if the contract rate is non-null and non-zero.
        BigDecimal exChangeRate = BigDecimal.ONE;
        tempContractPayItem.set("stdcurrency", tempCurrency);
        //多币别时
        if (contract.getBoolean("ismulticurrency")) {
            BigDecimal contractExChangeRate = contract.getBigDecimal("exchangerate");
            if (contractExChangeRate != null && contractExChangeRate.compareTo(BigDecimal.ZERO) != 0) {
                exChangeRate = contractExChangeRate;
            }
            tempContractPayItem.set("stdcurrency", contract.getDynamicObject("stdcurrency"));
        }
        // 含税收款金额
        tempContractPayItem.set("collectamount", queryResult.get("collectamount"));
        // Standard amounts are the original amounts times the rate. For example, rate 7 and
        // collect amount 100 give a standard collect amount of 700.
        tempContractPayItem.set("stdcollectamount", NumberHelper.multiply(exChangeRate, queryResult.get("collectamount")));
        // 已合同应收金额
        tempContractPayItem.set("appliedamt", queryResult.get("appliedamt"));
        tempContractPayItem.set("stdappliedamt", NumberHelper.multiply(exChangeRate, queryResult.get("appliedamt")));
        // 已合同应收金额（含在途）
        tempContractPayItem.set("appliedcomamt", queryResult.get("appliedcomamt"));
        tempContractPayItem.set("stdappliedcomamt", NumberHelper.multiply(exChangeRate, queryResult.get("appliedcomamt")));
        // 可合同应收金额
        BigDecimal applyAbleAmt = NumberHelper.subtract(queryResult.get("collectamount"), queryResult.get("appliedcomamt"));
        tempContractPayItem.set("appliableamt", applyAbleAmt);
        tempContractPayItem.set("stdappliableamt", NumberHelper.multiply(exChangeRate, applyAbleAmt));
        // 已收款金额
        tempContractPayItem.set("collectedamt", queryResult.get("collectedamt"));
        tempContractPayItem.set("stdcollectedamt", NumberHelper.multiply(exChangeRate, queryResult.get("collectedamt")));
        // 已收款金额（含在途）
        tempContractPayItem.set("collectedcomamt", queryResult.get("collectedcomamt"));
        tempContractPayItem.set("stdcollectedcomamt", NumberHelper.multiply(exChangeRate, queryResult.get("collectedcomamt")));
        // 未收款金额
        tempContractPayItem.set("uncollectedamt", queryResult.get("uncollectedamt"));
        tempContractPayItem.set("stduncollectedamt", NumberHelper.multiply(exChangeRate, queryResult.get("uncollectedamt")));
        String nodeSettingSource = queryResult.getString("nodesettingsource");
        DynamicObject nodeSetting = queryResult.getDynamicObject("nodesetting");
        tempContractPayItem.set("nodesettingsource", nodeSettingSource);
        tempContractPayItem.set("nodesetting", nodeSetting);
        // 已实收金额
        tempContractPayItem.set("paidamount", queryResult.get("paidamount"));
        // 未实收金额
        BigDecimal payAmount = queryResult.getBigDecimal("collectamount") != null ? queryResult.getBigDecimal("collectamount") : BigDecimal.ZERO;
        BigDecimal paidAmount = queryResult.getBigDecimal("paidamount") != null ? queryResult.getBigDecimal("paidamount") : BigDecimal.ZERO;
        tempContractPayItem.set("unpayamount", payAmount.subtract(paidAmount));
        // 收款节点
        Map<Object, String> taskMessageMap = taskCompileMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        if (taskMessageMap != null) {
            // 收款节点来源为任务时，从任务中心获取任务状态
            if (nodeSetting != null && StringUtils.equals(nodeSettingSource, NodeSettingSourceEnum.PMBS_TASK.getValue())) {
                String taskStatus = taskMessageMap.get(nodeSetting.getPkValue());
                if (StringUtils.isNotEmpty(taskStatus)) {
                    tempContractPayItem.set("taskcompletestatus", taskStatus);
                }
            }
        }
        tempContractPayItem.set("plancollecttime", queryResult.get("plancollecttime"));
        tempContractPayItem.set("ctrlstrategy", queryResult.get("ctrlstrategy"));
        tempContractPayItem.set("name", queryResult.getString("name"));
        // 项目
        DynamicObject project = contract.getDynamicObject("project");
        if (project != null) {
            DynamicObject projectApproval = projectMap.get((Long) project.getPkValue());
            tempContractPayItem.set("project", projectApproval);
        }
        tempContractPayItem.set("collectfeq", queryResult.get("collectfeq"));
        tempContractPayItem.set("collectway", queryResult.get("collectway"));
        tempContractPayItem.set("collectpercent", queryResult.get("collectpercent"));
        tempContractPayItem.set("remarks", queryResult.get("remarks"));

    }

    /**
     * Property name the base class uses as this ledger's date field.
     */
    @Override
    protected String getTimePropertyName() {
        return "plancollecttime";
    }

    /**
     * Row-level filter applied after the base checks. The "fully applied" choice cannot be
     * expressed as a query filter because it depends on collectamount minus appliedcomamt.
     */
    @Override
    protected boolean isCheckFitFilterCondition(DynamicObject queryResult, Map<String, Map<Object, String>> taskCompileMap) {
        boolean checkFitFilterCondition = super.isCheckFitFilterCondition(queryResult, taskCompileMap);
        if (!checkFitFilterCondition) {
            return false;
        }
        String isCompleteFullApply = getPageCache().get(ISCOMPLETEFULLAPPLY);
        if (StringUtils.isNotEmpty(isCompleteFullApply)) {
            BigDecimal applyAbleAmt = NumberHelper.subtract(queryResult.get("collectamount"), queryResult.get("appliedcomamt"));
            // "true" (case-insensitive) keeps only rows with nothing left to apply; any other
            // non-empty value keeps rows with something left. For example, 1000 collected and 1000
            // applied gives 0, so the row is kept under "true" and dropped otherwise.
            if (Boolean.parseBoolean(isCompleteFullApply)) {
                if (NumberHelper.compareValue(applyAbleAmt, BigDecimal.ZERO) > 0) {
                    return false;
                }
            }
            else {
                if (NumberHelper.compareValue(applyAbleAmt, BigDecimal.ZERO) <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected List<QFilter> setCustomFilter(List<QFilter> qFilters) {
        qFilters = super.setCustomFilter(qFilters);
        // Every plan-date condition from the base is widened to also accept a null plan date.
        // Without this, items with no planned date would drop out of any date range.
        qFilters.stream().filter(e -> e.getProperty().equals("plancollecttime")).forEach(e -> e.or(new QFilter("plancollecttime","is null",null)));
        // Restricts the ledger to contracts whose pay direction is income.
        qFilters.add(new QFilter("contract.paydirection", "=", PayDirectionEnum.IN.getValue()));
        String isCollectionOff = getPageCache().get(ISCOLLECTIONOFF);
        if (StringUtils.isNotEmpty(isCollectionOff)) {
            // "true" keeps rows with nothing left uncollected (zero or below); any other non-empty
            // value keeps rows still owing more than zero.
            if (Boolean.parseBoolean(isCollectionOff)) {
                qFilters.add(new QFilter("uncollectedamt", "<=", BigDecimal.ZERO));
            }
            else {
                qFilters.add(new QFilter("uncollectedamt", ">", BigDecimal.ZERO));
            }
        }
        String taskCompleteStatus = getPageCache().get(TASKCOMPLETESTATUS);
        if (StringUtils.isNotEmpty(taskCompleteStatus)) {
            // Only the exact value "incomplete" excludes completed tasks. Every other non-empty
            // value excludes incomplete tasks instead.
            if (!StringUtils.equals("incomplete", taskCompleteStatus)) {
                qFilters.add(new QFilter("taskcompletestatus", "!=", "incomplete"));
            }
            else {
                qFilters.add(new QFilter("taskcompletestatus", "!=", "complete"));
            }
        }
        return qFilters;
    }

    /**
     * Entry entity id of the collection items, passed to the base class.
     */
    @Override
    protected String getContractItemEntryEntityId() {
        return "contractcolentity";
    }

    /**
     * Form entity id of this ledger. It is also used for the collection-type combo names during
     * export.
     */
    @Override
    protected String getContractItemEntityId() {
        return "pmbs_contractcolitembook";
    }

    /**
     * Localized ledger name the base class uses where a display title is needed.
     */
    @Override
    protected String getContractItemEntityName() {
        return ResManager.loadKDString("合同收款条目台账", "ContractColItemBookPlugin_6", "pmgt-pmbs-formplugin", new Object[0]);
    }

    /**
     * Column headers in display order, which the LinkedHashMap keeps as inserted. The keys match
     * those written by putContractPayItemToJsonObject, so each header lines up with its value.
     */
    @Override
    protected Map<String, String> getContractItemHeaderMap() {
        Map<String, String> contractColItemHeaderMap = new LinkedHashMap<>(32);
        contractColItemHeaderMap.put("collecttype", ResManager.loadKDString("收款类型", "ContractColItemBookPlugin_7", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("currency", ResManager.loadKDString("币别", "ContractColItemBookPlugin_8", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("collectamount", ResManager.loadKDString("含税金额", "ContractColItemBookPlugin_9", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("appliedamt", ResManager.loadKDString("已合同应收金额", "ContractColItemBookPlugin_33", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("appliedcomamt", ResManager.loadKDString("已合同应收金额（含在途）", "ContractColItemBookPlugin_34", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("appliableamt", ResManager.loadKDString("可合同应收金额", "ContractColItemBookPlugin_35", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("paidamount", ResManager.loadKDString("已实收金额", "ContractColItemBookPlugin_13", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("unpayamount", ResManager.loadKDString("未实收金额", "ContractColItemBookPlugin_14", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("taskcompletestatus", ResManager.loadKDString("任务完成状态", "ContractColItemBookPlugin_15", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("plancollecttime", ResManager.loadKDString("计划收款日期", "ContractColItemBookPlugin_16", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("nodesetting", ResManager.loadKDString("收款节点设置", "ContractColItemBookPlugin_17", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("ctrlstrategy", ResManager.loadKDString("控制策略", "ContractColItemBookPlugin_18", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("name", ResManager.loadKDString("条目名称", "ContractColItemBookPlugin_19", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("contract", ResManager.loadKDString("合同", "ContractColItemBookPlugin_20", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("contractstatus", ResManager.loadKDString("合同状态", "ContractColItemBookPlugin_21", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("contracttype", ResManager.loadKDString("合同类型", "ContractColItemBookPlugin_22", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("contractproject", ResManager.loadKDString("项目", "ContractColItemBookPlugin_23", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("projectstatus", ResManager.loadKDString("项目状态", "ContractColItemBookPlugin_24", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("org", ResManager.loadKDString("业务组织", "ContractColItemBookPlugin_25", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("collectfeq", ResManager.loadKDString("收款频次", "ContractColItemBookPlugin_26", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("collectway", ResManager.loadKDString("收款方式", "ContractColItemBookPlugin_27", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("collectpercent", ResManager.loadKDString("收款比例（%）", "ContractColItemBookPlugin_28", "pmgt-pmbs-formplugin", new Object[0]));
        contractColItemHeaderMap.put("remarks", ResManager.loadKDString("说明", "ContractColItemBookPlugin_29", "pmgt-pmbs-formplugin", new Object[0]));
        return contractColItemHeaderMap;
    }
}
