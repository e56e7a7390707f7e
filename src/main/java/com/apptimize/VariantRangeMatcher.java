package com.apptimize;

class VariantRangeMatcher extends Filter<SdkEvent, Boolean> {

    private Variant variant;

    public VariantRangeMatcher() {
        super(SdkEvent.class, true);
    }

    @Override
    protected Boolean convert(SdkEvent event) {
        boolean match = getValue();
        for (VariantRange range : event.getRangeSet().getRanges()) {
            if (match && Variant.getIndex(variant).intValue() >= range.getStart() && Variant.getIndex(variant).intValue() < range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    public Boolean isInRange() {
        return getValue();
    }

    static Variant setVariant(VariantRangeMatcher matcher, Variant variant) {
        matcher.variant = variant;
        return variant;
    }

}
