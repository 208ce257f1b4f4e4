/*
 * Steps a connection attempt moves through, from INIT to CONNECTED or FAILED.
 */
package com.selvirex.wi_fish.activity;

enum ConnectionState {
	INIT,
	CONNECTING,
	CONNECTED,
	FAILED
}
