// Stand-in for the platform: the source and destination units of a quantity conversion.
package kd.bos.inte.api;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Each unit is given by its factor to the common base unit: one source unit is
 * srcNumerator / srcDenominator base units, one destination unit is desNumerator / desDenominator
 * base units. A missing numerator or denominator counts as 1.
 */
public class Unit implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal srcNumerator = BigDecimal.ONE;
    private BigDecimal srcDenominator = BigDecimal.ONE;
    private BigDecimal desNumerator = BigDecimal.ONE;
    private BigDecimal desDenominator = BigDecimal.ONE;

    public Unit() {
    }

    public Unit(BigDecimal srcNumerator, BigDecimal srcDenominator, BigDecimal desNumerator,
            BigDecimal desDenominator) {
        this.srcNumerator = srcNumerator;
        this.srcDenominator = srcDenominator;
        this.desNumerator = desNumerator;
        this.desDenominator = desDenominator;
    }

    public BigDecimal getSrcNumerator() {
        return srcNumerator;
    }

    public void setSrcNumerator(BigDecimal srcNumerator) {
        this.srcNumerator = srcNumerator;
    }

    public BigDecimal getSrcDenominator() {
        return srcDenominator;
    }

    public void setSrcDenominator(BigDecimal srcDenominator) {
        this.srcDenominator = srcDenominator;
    }

    public BigDecimal getDesNumerator() {
        return desNumerator;
    }

    public void setDesNumerator(BigDecimal desNumerator) {
        this.desNumerator = desNumerator;
    }

    public BigDecimal getDesDenominator() {
        return desDenominator;
    }

    public void setDesDenominator(BigDecimal desDenominator) {
        this.desDenominator = desDenominator;
    }
}
