/*
 * Accounting periods (bd_period) of the conversions.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcPeriodUtils {

    /** The period whose begin and end dates hold today, or null. */
    public static DynamicObject getCurrentPeriod() {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        QFilter filter = new QFilter("begindate", "<=", today.getTime());
        filter.and(new QFilter("enddate", ">=", today.getTime()));
        return BusinessDataServiceHelper.loadSingle("bd_period", "id, number, name, begindate, enddate", new QFilter[]{filter});
    }
}
