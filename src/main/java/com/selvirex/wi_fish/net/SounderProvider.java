/*
 * Abstract source of sounder data for the rest of the app: it hands out the message holders for
 * alarms, master bottom, system settings, ping parameters, ping results and ping data, plus a
 * receive call that reports which message was dispatched.
 */
package com.selvirex.wi_fish.net;

import com.selvirex.wi_fish.messages.ErrorStatusHandler;
import com.selvirex.wi_fish.messages.MasterBottomHandler;
import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.messages.SystemSettings;

public abstract class SounderProvider {
	public abstract ErrorStatusHandler getAlarmInfo();

	public abstract MasterBottomHandler getMasterBottom();

	public abstract SystemSettings getSystemSettings();

	public abstract PingParameterStore getParameters();

	public abstract PingResults getPingResults();

	public abstract PingDataHandler getPingDataHandler();

	public abstract int receiveMessageId(); // returns the dispatched message ID, -1 if there's no message for dispatch

}
