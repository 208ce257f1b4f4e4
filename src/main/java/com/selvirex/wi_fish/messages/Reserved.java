/*
 * Package-private class with an empty constructor and no members.
 */
package com.selvirex.wi_fish.messages;

class Reserved {
    Reserved() {
    }
}
