/*
 * Declares a package-private class with no members, so it holds no state and does nothing.
 */
package com.selvirex.wi_fish.activity;

class EmptyPlaceholder {
	
}
