/*
 * Pairs an icon resource with the mode number that ViewSwitcherAdapter draws and
 * ViewSwitcherItemClickListener applies.
 */
package com.selvirex.wi_fish.fragment;

public class ViewMode
{
    public int iconResId;
    public int mode;
    
    public ViewMode(int iconResId, int mode)
    {
        this.iconResId = iconResId;
        this.mode = mode;
    }
}
