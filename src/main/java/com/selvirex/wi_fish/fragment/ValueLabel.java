/*
 * Pairs an int value with the label string resource that ValueLabelAdapter shows.
 */
package com.selvirex.wi_fish.fragment;

public class ValueLabel
{
    public int label;
    public int value;

    public ValueLabel( int value, int label )
    {
        this.value = value;
        this.label = label;
    }
}
