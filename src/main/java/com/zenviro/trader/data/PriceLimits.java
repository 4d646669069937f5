/*
 * Keeps the limits for a price entry: a step, a range and a preset, all held at decimalDigits
 * places. setValue rounds each input half-up to that scale, swaps min and max if they arrive
 * reversed, snaps the max down and the min up to whole steps, then pulls the preset into the
 * range. setDecimal must run first, because the scale is read from decimalDigits. isInvoliadPrice
 * then tests values against that range.
 */
package com.zenviro.trader.data;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceLimits {

    public BigDecimal Step;// 步长

    public BigDecimal maxPrice;// 最大可输入的价格值

    public BigDecimal minPrice;// 最小可输入的价格值

    public BigDecimal defPrice;// 预设价

    public String textNotice;

    public int decimalDigits;

    public PriceLimits() {
    }

    public PriceLimits(BigDecimal pr) {
        this.defPrice = pr;
    }

    public void setDecimal(int decimal) {
        this.decimalDigits = decimal;
    }

    /**
     * A step that rounds to zero at decimalDigits places makes getEffectiveValue divide by zero
     * and throw ArithmeticException.
     */
    public void setValue(double pDef, double max, double min, double step) {
        defPrice = new BigDecimal(pDef).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
        Step = new BigDecimal(step).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
        if (max >= min) {
            maxPrice = new BigDecimal(max).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
            minPrice = new BigDecimal(min).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
        } else {
            maxPrice = new BigDecimal(min).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
            minPrice = new BigDecimal(max).setScale(decimalDigits, BigDecimal.ROUND_HALF_UP);
        }

        maxPrice = getEffectiveValue(maxPrice, Step, decimalDigits, true);
        minPrice = getEffectiveValue(minPrice, Step, decimalDigits, false);
        // The preset snaps down, is raised to minPrice and is capped at maxPrice.
        defPrice = getEffectiveValue(defPrice, Step, decimalDigits, true);
        if (defPrice.compareTo(minPrice) < 0)
            defPrice = minPrice;
        else if (defPrice.compareTo(maxPrice) > 0)
            defPrice = maxPrice;
    }

    /**
     * Returns true for null or for anything outside [minPrice, maxPrice], and both ends count as
     * valid. setValue must have run first, or the compare meets a null bound.
     */
    public boolean isInvoliadPrice(BigDecimal value) {
        boolean ret = value == null ? true : minPrice.compareTo(value) > 0 || maxPrice.compareTo(value) < 0 ? true : false;
        Log.d("PriceLimits", "value = " + value + "minPrice = " + minPrice + "maxPrice = " + maxPrice + "ret=" + ret);
        return ret;
    }

    /**
     * Rounds value to a whole number of steps. With step 0.005, the value 1.237 gives a quotient
     * of 247.4, which is cut to 247 (DOWN) or raised to 248 (UP), so the result is 1.235 or 1.240.
     * The result takes the step's scale.
     */
    public static BigDecimal getEffectiveValue(BigDecimal value, BigDecimal step, int decimalDigits, boolean isRoundingModeDown) {
        value = value.divide(step, 0, isRoundingModeDown ? RoundingMode.DOWN : RoundingMode.UP);
        value = value.multiply(step);
        return value;
    }
}
