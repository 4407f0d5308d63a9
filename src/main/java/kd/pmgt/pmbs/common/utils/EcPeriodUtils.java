/*
 * Accounting periods (bd_period) of the conversions.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcPeriodUtils {

    /** The period whose begin and end dates hold today, or null. */
    public static DynamicObject getCurrentPeriod() {
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        QFilter filter = new QFilter("begindate", "<=", today);
        filter.and(new QFilter("enddate", ">=", today));
        return BusinessDataServiceHelper.loadSingle("bd_period", "id, number, name, begindate, enddate", new QFilter[]{filter});
    }
}
