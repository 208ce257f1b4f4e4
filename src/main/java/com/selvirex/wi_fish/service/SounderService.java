package com.selvirex.wi_fish.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.messages.DeviceInfo;
import com.selvirex.wi_fish.messages.EnvironmentMessageHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.messages.SystemStatus;
import com.selvirex.wi_fish.net.SounderInterface;
import com.selvirex.wi_fish.util.CrashLogger;
import com.selvirex.wi_fish.util.WakeLockHolder;
import com.selvirex.wi_fish.view.TraceView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that owns the sounder connection. Connect, timeout and trace work run on a
 * two-thread scheduled pool. Results reach the client only through the handler and the TraceView
 * listeners, and any of these may be null.
 */
public class SounderService extends Service implements SounderControl {

	// Some key constants
	static final String TAG = "SounderService";
	private static final int INITIAL_DELAY_MSEC = 15000;   // how long to wait for connection
	static final int NO_WIFI_DELAY_MSEC = 30000;   // how long to wait after losing WiFi
	
	private WakeLockHolder wakeLock;
	
	private WifiManager wifiManager;
	SounderInterface sounder;
	
	// Boolean indicating that connection has been established
	boolean connected;
	
	// What SSID is the connection happening on?
	String connectedSsid;
	
	// These reference what to do when there is something interesting to report
	volatile Handler handler;         // receives event messages
	volatile TraceView mainListener;  // receives pings of channel 1
	volatile TraceView auxListener;   // receives pings of channel 0
	
	// Ping data is stored in these when it comes
	volatile History sonarHistory;
	volatile History downvisionHistory;   
	
	// These run once and may be canceled
	ScheduledExecutorService executor;
	Future connectTask;
	private Future timeoutTask;
	private Future traceTask;
	
	// Which ping config was used with the channels
	int downvisionConfig;
	int sonarConfig;
	
	CrashLogger errorReporter;
	
	// Sends a message to the handler, if any
	final void postMessage(int what, int arg1, int arg2, Object obj) {
		// With no handler attached, messages are dropped, not queued.
		if (this.handler != null) {
			this.handler.sendMessage(this.handler.obtainMessage(what, arg1, arg2, obj));
		}
	}
	
	void postEvent(int what) {
		if (this.handler != null) {
			this.handler.sendMessage(this.handler.obtainMessage(what));
		}
	}
	
	// Method to terminate tracer
	final void cancelTrace() {
		// Histories are cleared only when a trace task exists; without one, histories created by
		// the getters survive.
		if (this.traceTask != null) {
			Log.w(TAG, "Cancel trace");
			// cancel(true) interrupts the worker, which TraceTask checks at the top of its loop.
			this.traceTask.cancel(true);
			this.traceTask = null;
			if (this.sonarHistory != null) {
				this.sonarHistory.clear();
				this.sonarHistory = null;
			}
			if (this.downvisionHistory != null) {
				this.downvisionHistory.clear();
				this.downvisionHistory = null;
			}
		}
	}
	
	// Returns the SSID of the current WiFi connection, or null
	final String getCurrentSsid() {
		String ssid = null;
		if ((this.wifiManager != null) && this.wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
			// "0x" is treated as no SSID. Surrounding quotes are stripped, so "\"abc\"" becomes
			// abc; TraceTask compares SSIDs in this stripped form.
			if (wifiInfo.getSupplicantState() != SupplicantState.DISCONNECTED) {
				ssid = wifiInfo.getSSID();
				if (ssid.equals("0x")) {
					ssid = null;
				} else if (ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length() - 1);
				}
			}
		}
		return ssid;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		
		// Reset some components
		this.downvisionConfig = -1;
		this.sonarConfig = -1;
		
		return new LocalBinder(this);
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		
		// Get wake lock
		this.wakeLock = new WakeLockHolder(getApplicationContext(), "Service");
		// The wake lock is held for the whole service lifetime and released in onDestroy.
		this.wakeLock.acquire();
		
		// Start a thread pool with two threads
		this.executor = Executors.newScheduledThreadPool(2);
		
		// Install error handler
		this.errorReporter = new CrashLogger(this);
		this.errorReporter.install();
		
		this.wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		this.sounder = SounderInterface.getInstance();
		this.sounder.acquireMulticastLock(this.wifiManager);
		
		// Call inherited method
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		this.wifiManager = null;
		
		// Release lock
		this.wakeLock.release();
		
		// shutdown trace
		this.cancelTrace();
		
		// End the thread pool and its pending tasks
		this.executor.shutdownNow();
		
		// close connection if open
		SounderInterface.destroyInstance();
		
		// Uninstall error handler
		this.errorReporter.uninstall();
		
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind");
		
		// Reset some components
		this.downvisionConfig = -1;
		this.sonarConfig = -1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		// Returning true makes later binds arrive through onRebind rather than onBind.
		return true;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void clearHandler(Handler handler) {
		// do nothing
	}

	@Override
	public void setMainListener(TraceView listener) {
		this.mainListener = listener;
	}

	@Override
	public void setAuxListener(TraceView listener) {
		this.auxListener = listener;
	}

	@Override
	public void connect() {
		Log.d(TAG, "Try connect ");
		
		// At most one connect task runs at a time; a call made while one is running is ignored.
		if ((this.connectTask != null) && !this.connectTask.isDone()) {
			// Connection task in progress
			Log.w(TAG, "ConnTask in progress!");
		} else {
			// Report the expected progress count to the host
			this.postMessage(1, this.sounder.getRemainingCount(), -1, null);
			
			// Try to connect in background thread (might take a long time to connect)
			this.connectTask = this.executor.submit(new ConnectTask(this));
			
			// Set up a schedule item to cancel the connct task
			this.timeoutTask = this.executor.schedule(new TimeoutTask(this), INITIAL_DELAY_MSEC, TimeUnit.MILLISECONDS);
			Log.w(TAG, "Timeout scheduled in " + INITIAL_DELAY_MSEC + " msec");
		}
	}

	@Override
	public void cancelConnect() {
		Log.d(TAG, "cancelConnect()");
		if (this.connectTask != null) {			
			this.connectTask.cancel(true);
			this.connectTask = null;
		}	
	}

	@Override
	public void cancelTimeout() {
		Log.d(TAG, "cancelTimeout()");
		if (this.timeoutTask != null) {			
			this.timeoutTask.cancel(true);
			this.timeoutTask = null;
		}	
	}
	
	@Override
	public PingParameterStore getPingParameters() {
		return this.sounder.getParameters();
	}

	@Override
	public SystemSettings getSystemSettings() {
		return this.sounder.getSystemSettings();
	}

	@Override
	public SystemStatus getSystemStatus() {
		return this.sounder.getStatusMessage();
	}

	@Override
	public EnvironmentMessageHandler getEnvironmentMessage() {
		return this.sounder.getEnvironmentMessage();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.sounder.getDeviceInfo();
	}

	@Override
	public void sendSystemSettings() {
		// Settings and ping parameters are silently dropped while not connected.
		if (this.connected) {
			this.sounder.sendSystemSettings();
		}
		
	}

	@Override
	public void sendPingParams(int pingIndex) {
		if (this.connected) {
			this.sounder.sendPingParams(pingIndex);	
		}
	}

	@Override
	public void startTrace() {
		Log.i(TAG, "startTrace");
		if (!this.connected) {
			Log.w(TAG, "Cannot start trace, sounder is not connected");
		} else if (this.traceTask == null) {
			// Only one trace task at a time; the field is cleared only by cancelTrace.
			this.traceTask = this.executor.submit(new TraceTask(this));
		} else {
			Log.w(TAG, "Trace task is already running");
		}
	}

	@Override
	public void shutdown() {
		Log.d(TAG, "shutdown");
		this.stopSelf();
	}
	
	@Override
	public History getSonarHistory() {
		// Created lazily. TraceTask records pings only into histories that already exist, so a
		// history must be fetched before its pings are kept.
		if (this.sonarHistory == null) {
			this.sonarHistory = new History();
		}
		return this.sonarHistory;
	}

	@Override
	public History getDownvisionHistory() {
		if (this.downvisionHistory == null) {
			this.downvisionHistory = new History();
		}
		return this.downvisionHistory;
	}
	
	@Override 
	public boolean hasData() {
		boolean hasData = false;
		if (this.sonarHistory != null) {
			hasData = this.sonarHistory.getBlocks().size() >= 1;
		}
		if (this.downvisionHistory != null) {
			hasData = hasData || this.downvisionHistory.getBlocks().size() >= 1; 
		}
		// True if connected, or if either history holds at least one block.
		return this.connected || hasData;
	}

	@Override
	public ScheduledFuture scheduleEvent(int event, int delayMSec) {
		// After delayMSec the event code is posted as a bare message; the returned future lets the
		// caller cancel it.
		return this.executor.schedule(new DelayedEvent(this, event), delayMSec, TimeUnit.MILLISECONDS);
	}

	private WaypointEditor waypointEditor;

	@Override
	public WaypointEditor getWaypointEditor() {
		if (this.waypointEditor == null) {
			this.waypointEditor = new WaypointEditor(this);
		}
		return this.waypointEditor;
	}
}
