// Stand-in for the platform: how a converted quantity is rounded.
package kd.bos.inte.api;

import java.io.Serializable;
import java.math.RoundingMode;

public class RoundingInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int precision;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    public RoundingInfo() {
    }

    public RoundingInfo(int precision, RoundingMode roundingMode) {
        this.precision = precision;
        this.roundingMode = roundingMode;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
