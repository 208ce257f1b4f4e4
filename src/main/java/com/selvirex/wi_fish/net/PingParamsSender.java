/*
 * Runnable posted to the owner's looper handler: it builds the ping parameter message for one ping
 * index and sends it over the control connection to the sounder's address, logging a warning when
 * the send reports failure.
 */
package com.selvirex.wi_fish.net;

import android.util.Log;

class PingParamsSender implements Runnable {
        final SounderInterface owner;
        final int pingIndex;

        PingParamsSender(SounderInterface iface, int index) {
            owner = iface;
            pingIndex = index;
        }

        @Override
        public void run() {
            if (!owner.controlConnection.send(
                    owner.parameters.buildMessage(pingIndex),
                    owner.networkInfo.getPort(),
                    owner.networkInfo.getIpAddress())) {
                Log.w("SounderInterface", "PingParameters not sent");
            }
        }
    }
