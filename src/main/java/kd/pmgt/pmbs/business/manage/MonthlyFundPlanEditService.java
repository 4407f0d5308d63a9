/*
 * Monthly fund plans (pmct_monthlyfundplan): the plan of a period that holds a contract in its income
 * or expense contract rows.
 */
package kd.pmgt.pmbs.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MonthlyFundPlanEditService {

    /**
     * The fund plan of the period that plans the contract, within the org and the project when they are
     * given; null without a period or a plan.
     */
    public DynamicObject getPeriodFundPlanAmount(DynamicObject period, DynamicObject contract, DynamicObject org,
                                                 DynamicObject project) {
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("period", "=", period.getPkValue());
        QFilter contractFilter = new QFilter("incontractplanentity.incontract", "=", contract.getPkValue());
        contractFilter.or(new QFilter("outcontractplanentity.outcontract", "=", contract.getPkValue()));
        filter.and(contractFilter);
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        if (project != null) {
            filter.and(new QFilter("project", "=", project.getPkValue()));
        }
        return BusinessDataServiceHelper.loadSingle("pmct_monthlyfundplan",
                "period, org, project, incontractplanentity, outcontractplanentity", new QFilter[]{filter});
    }
}
