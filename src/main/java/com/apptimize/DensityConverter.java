package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements ValueConverter<Number, Number> {
    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    public static DensityConverter forDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter forScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number toDp(Number from) {
        return (int) ((from.intValue() / density) + 0.5f);
    }

    @Override
    public Number toPx(Number from) {
        return (int) ((from.intValue()*density) + 0.5f);
    }

    @Override
    public Class<Number> getFromType() {
        return Number.class;
    }

    @Override
    public Class<Number> getToType() {
        return Number.class;
    }
}
