/*
 * Ties each waypoint symbol to its three drawable resources for the normal, pressed and selected
 * states, a sort position and whether the picker offers it.
 */
package com.selvirex.wi_fish.data.model;

import com.selvirex.wi_fish.R;

/**
 * Symbols a waypoint is drawn with. Stored by ordinal (the TYPE column and the last-used symbol
 * preference), so constants are only ever added at the end. The order sorts the picker.
 */
public enum WaypointSymbol {
    /**
     * Every constant here is selectable, and its order matches its ordinal: RED_CROSS is 0, WRECK
     * 4.
     */
    RED_CROSS(R.drawable.symbol_red_cross, R.drawable.symbol_red_cross_pressed,
            R.drawable.symbol_red_cross_selected, 0, true),
    FISH(R.drawable.symbol_fish, R.drawable.symbol_fish_pressed,
            R.drawable.symbol_fish_selected, 1, true),
    ANCHOR(R.drawable.symbol_anchor, R.drawable.symbol_anchor_pressed,
            R.drawable.symbol_anchor_selected, 2, true),
    BUOY(R.drawable.symbol_buoy, R.drawable.symbol_buoy_pressed,
            R.drawable.symbol_buoy_selected, 3, true),
    WRECK(R.drawable.symbol_wreck, R.drawable.symbol_wreck_pressed,
            R.drawable.symbol_wreck_selected, 4, true);

    /**
     * icon, pressedIcon and selectedIcon hold R.drawable resource ids, not bitmaps.
     */
    private final int icon;
    private final int pressedIcon;
    private final int selectedIcon;
    /**
     * order is kept apart from the ordinal, so a constant appended at the end can still sort
     * earlier in the picker.
     */
    private final int order;
    private final boolean selectable;

    WaypointSymbol(int icon, int pressedIcon, int selectedIcon, int order, boolean selectable) {
        this.icon = icon;
        this.pressedIcon = pressedIcon;
        this.selectedIcon = selectedIcon;
        this.order = order;
        this.selectable = selectable;
    }

    public int getIcon() {
        return icon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
