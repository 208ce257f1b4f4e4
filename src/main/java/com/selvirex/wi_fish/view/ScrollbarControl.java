/*
 * TraceView extends it, so the history controls need only this one query.
 */
package com.selvirex.wi_fish.view;

/**
 * A trace whose history controls (scrollbar and fast-forward) show while it is paused.
 */
public interface ScrollbarControl {
    boolean isPaused();
}
