/*
 * Returns true only when the second interval contains the first and extends past it at one end or
 * both; equal intervals give false.
 */
package com.selvirex.wi_fish.util;

public class IntervalUtils {
	
    public static boolean overlaps(int firstStart, int secondStart, int firstStop, int secondStop) {
    	return ((secondStart <= firstStart) && (secondStop > firstStop)) ||
    		   ((secondStart < firstStart) && (secondStop >= firstStop)); 
    }

}
