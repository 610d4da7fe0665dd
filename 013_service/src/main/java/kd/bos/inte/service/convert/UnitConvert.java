package kd.bos.inte.service.convert;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.inte.api.RoundingInfo;
import kd.bos.inte.api.Unit;

/**
 * Converts a quantity between two units that share a base unit.
 */
public class UnitConvert {

    private UnitConvert() {
    }

    /**
     * qty [src] * (srcNumerator / srcDenominator) / (desNumerator / desDenominator) = qty [des],
     * rounded once to roundingInfo's precision and mode. Without roundingInfo the result keeps 34
     * significant digits and no trailing zeros. A blank quantity is returned as it is.
     */
    public static String unitConvert(String bd, Unit convertUnit, RoundingInfo roundingInfo) {
        if (bd == null || bd.trim().isEmpty()) {
            return bd;
        }
        // Text that is not a number throws NumberFormatException.
        BigDecimal qty = new BigDecimal(bd.trim());
        BigDecimal dividend = qty;
        BigDecimal divisor = BigDecimal.ONE;
        if (convertUnit != null) {
            // Example: 3 with src 12/1 and des 1/1 gives (3*12*1)/(1*1) = 36; a null factor counts
            // as 1.
            dividend = dividend.multiply(orOne(convertUnit.getSrcNumerator()))
                    .multiply(orOne(convertUnit.getDesDenominator()));
            divisor = orOne(convertUnit.getSrcDenominator()).multiply(orOne(convertUnit.getDesNumerator()));
        }
        // Only a zero srcDenominator or desNumerator makes this zero, since nulls became 1.
        if (divisor.signum() == 0) {
            throw new ArithmeticException("unit conversion factor is zero");
        }
        BigDecimal result;
        if (roundingInfo != null) {
            RoundingMode mode = roundingInfo.getRoundingMode() == null ? RoundingMode.HALF_UP
                    : roundingInfo.getRoundingMode();
            // getPrecision is the scale in decimal places: 1/3 at 2 with HALF_UP gives 0.33.
            result = dividend.divide(divisor, roundingInfo.getPrecision(), mode);
        } else {
            // DECIMAL128 keeps 34 digits; after stripping, 100 becomes 1E+2, which toPlainString
            // prints as "100".
            result = dividend.divide(divisor, MathContext.DECIMAL128).stripTrailingZeros();
        }
        return result.toPlainString();
    }

    private static BigDecimal orOne(BigDecimal value) {
        return value == null ? BigDecimal.ONE : value;
    }
}
