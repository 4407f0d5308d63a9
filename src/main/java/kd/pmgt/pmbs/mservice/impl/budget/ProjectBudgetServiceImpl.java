/*
 * Reads a bill's budget values through its field registrations (pmbs_bgcontrolbizreg with fieldtable =
 * the bill's entity): a registered field (entry.field for an entry field, whose amounts are summed) or,
 * without one, the registration's default value.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

public class ProjectBudgetServiceImpl implements ProjectBudgetService {

    @Override
    public BudgetParam initBudgetParam(DynamicObject bill, String key) {
        // The registrations are looked up by the bill's entity name, so every bill of one entity
        // shares the same registrations.
        String entityNumber = bill.getDynamicObjectType().getName();
        QFilter filter = new QFilter("fieldtable", "=", entityNumber);
        // Only registrations whose type is among the "field" types are loaded. In the loop below,
        // only PROJECT, BUDGET and AMOUNT set anything.
        filter.and("type", "in", BillFieldTypeEnum.getFieldNumByType("field"));
        DynamicObject[] registrations = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "type,number,defaultvalue", filter.toArray());
        if (registrations.length == 0) {
            return null;
        }
        BudgetParam param = new BudgetParam(entityNumber);
        // When two registrations have the same type, the one handled later overwrites what the
        // earlier one set.
        for (DynamicObject registration : registrations) {
            List<Object> values = values(bill, registration);
            switch (BillFieldTypeEnum.getEnumByNumber(registration.getString("type"))) {
                case PROJECT:
                    param.setProject(record(values, "bd_project"));
                    break;
                case BUDGET:
                    param.setBudgetItem(record(values, "pmbs_budgetitem"));
                    break;
                case AMOUNT:
                    // Null values are skipped and the rest are parsed from their string form, so
                    // entry rows holding 100, null and 25.5 give 125.5. A value whose text is not
                    // a number, such as a non-numeric default expression, makes the BigDecimal
                    // constructor throw NumberFormatException.
                    BigDecimal amount = BigDecimal.ZERO;
                    for (Object value : values) {
                        amount = value == null ? amount : amount.add(new BigDecimal(value.toString()));
                    }
                    param.setAmount(amount);
                    break;
                default:
                    break;
            }
        }
        return param;
    }

    /**
     * With a blank field number, the default value is read as a serialized CRFormula and its
     * expression becomes the single value; a blank default gives an empty list. A name without a
     * dot reads one header value. A name like entryentity.amount is split at its first dot and
     * gives one value per row of that entry, in row order.
     */
    private static List<Object> values(DynamicObject bill, DynamicObject registration) {
        List<Object> values = new ArrayList<>();
        String field = registration.getString("number");
        if (StringUtils.isBlank(field)) {
            String defaultValue = registration.getString("defaultvalue");
            if (StringUtils.isNotBlank(defaultValue)) {
                values.add(SerializationUtils.fromJsonString(defaultValue, CRFormula.class).getExpression());
            }
            return values;
        }
        int dot = field.indexOf('.');
        if (dot < 0) {
            values.add(bill.get(field));
        } else {
            for (DynamicObject row : bill.getDynamicObjectCollection(field.substring(0, dot))) {
                values.add(row.get(field.substring(dot + 1)));
            }
        }
        return values;
    }

    /**
     * The first non-null value decides the result. A DynamicObject is returned as is, and any
     * other value is used as a primary key to load a record of the given entity. An empty or
     * all-null list gives null. For an entry field, only the first row with a value counts.
     */
    private static DynamicObject record(List<Object> values, String entityNumber) {
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                return (DynamicObject) value;
            }
            if (value != null) {
                return BusinessDataServiceHelper.loadSingle(value, entityNumber);
            }
        }
        return null;
    }
}
