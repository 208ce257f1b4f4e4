/*
 * Timer task that, on every tick, encodes the owner's current heartbeat header and sends it over
 * the unicast control connection to the sounder's control port and IP address.
 */
package com.selvirex.wi_fish.net;

import java.util.TimerTask;

class HeartbeatTask extends TimerTask {
        final SounderInterface owner;

        HeartbeatTask(SounderInterface iface) {
            owner = iface;
        }

        @Override
        public void run() {
            owner.controlConnection.send(owner.heartbeatState.toBytes(), owner.networkInfo.getPort(), owner.networkInfo.getIpAddress());
        }
    }
