/*
 * Runnable posted to the owner's looper handler that encodes the current system settings and sends
 * them over the control connection to the sounder's address, logging a warning if the send fails.
 */
package com.selvirex.wi_fish.net;

import android.util.Log;

class SystemSettingsSender implements Runnable {
        final SounderInterface owner;

        SystemSettingsSender(SounderInterface iface) {
            owner = iface;
        }

        @Override
        public void run() {
            if (!owner.controlConnection.send(
                    owner.systemSettings.encode(),
                    owner.networkInfo.getPort(),
                    owner.networkInfo.getIpAddress())) {
                Log.w("SounderInterface", "SystemSettings not sent");
            }
        }
    }
