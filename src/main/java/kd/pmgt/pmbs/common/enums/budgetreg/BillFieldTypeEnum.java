/*
 * The budget control dimensions a bill registers: its fields (project, budget item, amount, ...) and
 * its operations (take, execute, return, clear). The number is what pmbs_bgcontrolbizreg.type stores;
 * a necessary field must be registered for the budget check.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

import java.util.ArrayList;
import java.util.List;

public enum BillFieldTypeEnum {

    /**
     * The third argument is the group ("field" or "operation") that getEnumsByType filters on;
     * only PROJECT, BUDGET and AMOUNT pass true as necessary.
     */
    PROJECT("PROJECT", "项目", "field", true),
    BUDGETTYPE("BUDGETTYPE", "收支类型", "field", false),
    BUDGET("BUDGET", "预算项", "field", true),
    PERIOD("PERIOD", "期间", "field", false),
    CURRENCY("CURRENCY", "币别", "field", false),
    AMOUNT("AMOUNT", "金额", "field", true),
    BILL_NO("BILL_NO", "单据编号", "field", false),
    BILL_NAME("BILL_NAME", "单据名称", "field", false),
    CREATOR("CREATOR", "创建人", "field", false),
    CREATE_TIME("CREATE_TIME", "创建时间", "field", false),
    AUDITOR("AUDITOR", "审核人", "field", false),
    AUDIT_TIME("AUDIT_TIME", "审核时间", "field", false),
    CONTRACT("CONTRACT", "合同", "field", false),
    ENTRYID("ENTRYID", "分录ID", "field", false),
    /**
     * The operation group starts here; none of its six constants is necessary, and
     * getEnumsByType("operation") returns them in this order.
     */
    TAKE_OPERATION("TAKE_OPERATION", "预算占用", "operation", false),
    EXEC_OPERATION("EXEC_OPERATION", "预算执行", "operation", false),
    RETURN_OPERATION("RETURN_OPERATION", "预算返还", "operation", false),
    CLEAR_OPERATION("CLEAR_OPERATION", "预算清除", "operation", false),
    TAKEANDEXEC_OPERATION("TAKEANDEXEC_OPERATION", "预算占用并执行", "operation", false),
    RETURNANDCLEAR_OPERATION("RETURNANDCLEAR_OPERATION", "预算返还并清除", "operation", false);

    private final String number;
    private final String name;
    /**
     * Has no getter; it is read only through getEnumsByType and the two list methods built on it.
     */
    private final String type;
    private final boolean necessary;

    BillFieldTypeEnum(String number, String name, String type, boolean necessary) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.necessary = necessary;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isNecessary() {
        return necessary;
    }

    /**
     * Scans by exact, case-sensitive number and returns null for an unknown or null number; e.g.
     * "AMOUNT" gives AMOUNT, but "amount" gives null.
     */
    public static BillFieldTypeEnum getEnumByNumber(String number) {
        for (BillFieldTypeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Collects the constants whose type equals the argument, in declaration order, into a new
     * list; an unknown or null type gives an empty list.
     */
    public static List<BillFieldTypeEnum> getEnumsByType(String type) {
        List<BillFieldTypeEnum> enums = new ArrayList<>();
        for (BillFieldTypeEnum value : values()) {
            if (value.type.equals(type)) {
                enums.add(value);
            }
        }
        return enums;
    }

    /**
     * Returns the numbers of that group in declaration order; e.g. "field" gives the 14 numbers
     * PROJECT through ENTRYID, and "operation" gives 6.
     */
    public static List<String> getFieldNumByType(String type) {
        List<String> numbers = new ArrayList<>();
        getEnumsByType(type).forEach(value -> numbers.add(value.number));
        return numbers;
    }

    /**
     * Returns the display names in the same order as getFieldNumByType, so the two lists can be
     * paired by index.
     */
    public static List<String> getFieldNameByType(String type) {
        List<String> names = new ArrayList<>();
        getEnumsByType(type).forEach(value -> names.add(value.name));
        return names;
    }
}
