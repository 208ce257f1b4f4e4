package com.selvirex.wi_fish.net;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread {
        final SounderInterface owner;

        LooperThread(SounderInterface iface) {
            owner = iface;
        }

        @Override
        public void run() {
            // The Handler binds to this thread's Looper, so runnables posted from any thread run
            // here; loop() blocks for the thread's life.
            Looper.prepare(); // Must be a thread on which to build the Looper and Handler
            owner.handler = new Handler();
            Looper.loop();
        }
    }
