/*
 * Filter that checks whether the stored bucket's index falls in any range of an event's range set,
 * starting from true.
 */
package com.apptimize;

class VariantRangeMatcher extends Filter<SdkEvent, Boolean> {

    private UserBucket bucket;

    public VariantRangeMatcher() {
        super(SdkEvent.class, true);
    }

    @Override
    protected Boolean convert(SdkEvent event) {
        // While the held value is false, no range can match, so the result stays false.
        boolean match = getValue();
        for (VariantRange range : event.getRangeSet().getRanges()) {
            // Ranges are half-open: with start 10 and end 20, indices 10 to 19 match and 20 does
            // not.
            if (match && UserBucket.getIndex(bucket).intValue() >= range.getStart() && UserBucket.getIndex(bucket).intValue() < range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    public Boolean isInRange() {
        return getValue();
    }

    /**
     * Static setter that returns the bucket it stored; convert reads this bucket, so it is set
     * before events are converted.
     */
    static UserBucket setBucket(VariantRangeMatcher matcher, UserBucket bucket) {
        matcher.bucket = bucket;
        return bucket;
    }

}
