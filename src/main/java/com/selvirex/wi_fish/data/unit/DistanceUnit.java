/*
 * Converts whole-metre depths into the unit the trace screen shows, and maps a saved unit code
 * back to its constant.
 */
package com.selvirex.wi_fish.data.unit;

/**
 * Depth units under the codes the trace screen saves: 0 feet, 1 metres, 2 fathoms. Any other code,
 * -1 (never saved) included, counts as metres, as on the trace screen.
 */
public enum DistanceUnit {
    FEET(0, "ft", 0.3048f),
    METERS(1, "m", 1.0f),
    FATHOMS(2, "fa", 1.8288f);

    private final int code;
    private final String caption;
    /**
     * Metres in one unit: 0.3048 for a foot, 1.8288 for a fathom.
     */
    private final float metersPerUnit;

    DistanceUnit(int code, String caption, float metersPerUnit) {
        this.code = code;
        this.caption = caption;
        this.metersPerUnit = metersPerUnit;
    }

    public static DistanceUnit fromCode(byte code) {
        for (DistanceUnit unit : values()) {
            if (unit.code == code) {
                return unit;
            }
        }
        return METERS;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Whole metres to whole units, rounded: 10 m gives 33 ft or 5 fa.
     */
    public int convert(int meters) {
        // The division is done in float, so rounding happens once: 10 / 0.3048 = 32.8, which
        // rounds to 33.
        return Math.round(meters / metersPerUnit);
    }
}
