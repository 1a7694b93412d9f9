/*
 * Rounds doubles to a fixed number of decimal places through BigDecimal.
 */
package numbers;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
    /**
     * The value rounded half up to this many decimal places, e.g. round(55.7558264, 6) is 55.755826.
     * Infinite and NaN values come back unchanged.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf starts from the double's shortest decimal text, so 2.675 rounds to 2.68 rather
        // than following its binary value.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
