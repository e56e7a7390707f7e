/*
 * Converts whole numbers between two scales by dividing or multiplying by a display density,
 * rounding each result to an int.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements ValueConverter<Number, Number> {
    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    /**
     * Uses the display density, the factor between dp and pixels.
     */
    public static DensityConverter forDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    /**
     * Uses scaledDensity, which also includes the user's font scale.
     */
    public static DensityConverter forScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number fromViewValue(Number from) {
        // Fractional input is truncated by intValue first; adding 0.5 before the int cast rounds
        // positive results half up, e.g. 15 at density 2.0 gives 7.5 + 0.5, so 8. A density of 0
        // yields Infinity, which the cast turns into Integer.MAX_VALUE.
        return (int) ((from.intValue() / density) + 0.5f);
    }

    @Override
    public Number toViewValue(Number from) {
        // Example: 3 at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) ((from.intValue()*density) + 0.5f);
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Number> getTargetType() {
        return Number.class;
    }
}
