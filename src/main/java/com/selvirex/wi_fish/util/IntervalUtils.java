package com.selvirex.wi_fish.util;

public class IntervalUtils {
	
    public static boolean overlaps(int firstStart, int firstStop, int secondStart, int secondStop) {
    	return ((firstStop <= firstStart) && (secondStop > secondStart)) ||
    		   ((firstStop < firstStart) && (secondStop >= secondStart)); 
    }

}
