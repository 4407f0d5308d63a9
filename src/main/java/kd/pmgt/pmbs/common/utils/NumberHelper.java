/*
 * Arithmetic over field values as they are read from records: numbers, numeric text or null,
 * where null counts as 0.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

public class NumberHelper {

    public static BigDecimal subtract(Object minuend, Object subtrahend) {
        return toBigDecimal(minuend).subtract(toBigDecimal(subtrahend));
    }

    public static BigDecimal multiply(Object first, Object second) {
        return toBigDecimal(first).multiply(toBigDecimal(second));
    }

    public static int compareValue(Object first, Object second) {
        return toBigDecimal(first).compareTo(toBigDecimal(second));
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
