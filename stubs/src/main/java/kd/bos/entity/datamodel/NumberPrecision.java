// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

/** A number with its display format (list cells of amount fields). */
public class NumberPrecision {
    private final BigDecimal result;
    private final String sign;
    private final int precision;
    private final boolean showSign;
    private final boolean groupingUsed;
    private final boolean stripTrailingZeros;
    public NumberPrecision(BigDecimal result, String sign, int precision, boolean showSign, boolean groupingUsed, boolean stripTrailingZeros) {
        this.result = result; this.sign = sign; this.precision = precision; this.showSign = showSign;
        this.groupingUsed = groupingUsed; this.stripTrailingZeros = stripTrailingZeros;
    }
    public BigDecimal getResult() { return result; }
    public String getSign() { return sign; }
    public int getPrecision() { return precision; }
    public boolean isShowSign() { return showSign; }
    public boolean isGroupingUsed() { return groupingUsed; }
    public boolean isStripTrailingZeros() { return stripTrailingZeros; }
}
