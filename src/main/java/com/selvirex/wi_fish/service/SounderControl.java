/*
 * Operations that bound clients call on the sounder service, reached through
 * LocalBinder.getService. In SounderService, connect starts a background attempt with a timeout,
 * and startTrace only runs once connected. The send methods are dropped while disconnected, and
 * events go to the Handler given to setHandler.
 */
package com.selvirex.wi_fish.service;

import android.os.Handler;

import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.data.WaypointException;
import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.messages.DeviceInfo;
import com.selvirex.wi_fish.messages.EnvironmentMessageHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.messages.SystemStatus;
import com.selvirex.wi_fish.view.TraceView;

import java.util.concurrent.ScheduledFuture;

public interface SounderControl {

	void setHandler(Handler handler);

	/**
	 * SounderService leaves the handler set here.
	 */
	void clearHandler(Handler handler);

	void setMainListener(TraceView mainListener);

	void setAuxListener(TraceView auxListener);

	void cancelConnect();

	void cancelTimeout();

	void connect();

	PingParameterStore getPingParameters();

	SystemSettings getSystemSettings();

	SystemStatus getSystemStatus();

	EnvironmentMessageHandler getEnvironmentMessage();

	DeviceInfo getDeviceInfo();

	void sendSystemSettings();

	void sendPingParams(int pingIndex);

	/**
	 * Created on first request; cancelTrace clears and drops it.
	 */
	History getSonarHistory();

	History getDownvisionHistory();

	void startTrace();

	void shutdown();

	boolean hasData();

	/**
	 * Posts the event after the delay on the service executor; the returned future can cancel it.
	 */
	ScheduledFuture scheduleEvent(int event, int delayMSec);

	/**
	 * The editor that applies waypoint edits to the waypoint store.
	 */
	WaypointEditor getWaypointEditor() throws WaypointException;

}
