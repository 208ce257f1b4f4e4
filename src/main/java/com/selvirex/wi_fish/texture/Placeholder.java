/*
 * Package-private class with no members or behaviour.
 */
package com.selvirex.wi_fish.texture;

class Placeholder {
}
