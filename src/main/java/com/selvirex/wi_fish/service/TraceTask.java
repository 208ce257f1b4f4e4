package com.selvirex.wi_fish.service;

import android.util.Log;

import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.net.SounderProvider;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reads message ids until interrupted. Complete pings go to the histories and listeners, and
 * status changes are posted as events to the handler.
 */
class TraceTask implements Runnable {

	final SounderService service;
	private SounderProvider sounderReader;
	private ScheduledFuture noWifiTask;
	
	public TraceTask(SounderService service) {
		this.service = service;
		this.sounderReader = service.sounder;
	}
	
	@Override
	public void run() {
		try {
			// Message loop
			forever:
				while(!Thread.currentThread().isInterrupted()) {
					// A negative id is treated as the link being down, and event 12 is posted on
					// every such read.
					int msg = this.sounderReader.receiveMessageId();
					
					if (msg < 0) {
						this.service.connected = false;
						
						// did the connection go down?
						if (this.service.handler != null) {
							this.service.postEvent(12);
							String currentSsid = this.service.getCurrentSsid();
							// The session ends at once only when both SSIDs are known and differ.
							// A null current SSID instead starts the 30 s grace timer below.
							if ((this.service.connectedSsid != null) && (currentSsid != null) && !currentSsid.equals(this.service.connectedSsid)) {
								// WiFi connection has changed!
								if (this.noWifiTask != null) {
									Log.w(SounderService.TAG, "NoWifiTask canceled");
									this.noWifiTask.cancel(true);
									this.noWifiTask = null;
								}
								Log.w(SounderService.TAG, "SSID <" + currentSsid + "> is not expected <" + this.service.connectedSsid + ">");
								// cancelTrace interrupts this same thread; break leaves at once
								// rather than waiting for the loop check.
								this.service.cancelTrace();
								this.service.sounder.shutdown();
								this.service.postEvent(17);
								break forever;
							}
							
							// Only one pending LandingPageTask at a time; a finished one may be
							// replaced.
							if ((currentSsid == null) && ((this.noWifiTask == null) || this.noWifiTask.isDone())) {
								Log.w(SounderService.TAG, "Back to landing page in " + SounderService.NO_WIFI_DELAY_MSEC + " msec");
								this.noWifiTask = this.service.executor.schedule(new LandingPageTask(this.service), SounderService.NO_WIFI_DELAY_MSEC, TimeUnit.MILLISECONDS);
							}
						}
					} else {
						// Message received, cancel no WiFi task
						this.service.connected = true;
						// Any message arriving cancels a pending return to the landing page.
						if (this.noWifiTask != null) {
							Log.w(SounderService.TAG, "NoWifiTask canceled");
							this.noWifiTask.cancel(true);
							this.noWifiTask = null;
						}
						this.service.postEvent(13);
					}
					
					switch(msg) {
						case 2556161:
						case 2556171: {
							
							PingResults result = this.sounderReader.getPingResults();
							PingDataHandler data = this.sounderReader.getPingDataHandler();
							PingParameterStore deviceSettings = this.sounderReader.getParameters();
							
							int configIndex = data.getConfigIndex();
							// Pings whose config index has no samples in the parameter store are
							// dropped.
							if (deviceSettings.hasSamples(configIndex)) {
							
								// Check for some validity
								if (((result.getFlags() == 0) || (result.getFlags() == 1)) && (data.getPingSequence() == result.getPingIndex())) {
									
									if (result.getFlags() == 1) {
										if (this.service.downvisionConfig != configIndex) {
											this.service.downvisionConfig = configIndex;
											// arg1 is the config index and arg2 the channel flag. It
											// is sent only on change, so the -1 reset forces a
											// first announcement.
											this.service.postMessage(100, configIndex, 1, null);
											Log.w(SounderService.TAG, "Changing downvision config to " + configIndex);
										}
									} else if (result.getFlags() == 0) {
										if (this.service.sonarConfig != configIndex) {
											this.service.sonarConfig = configIndex;
											this.service.postMessage(100, configIndex, 0, null);
											Log.w(SounderService.TAG, "Changing sonar config to " + configIndex);
										}
									}
									
									// Check for complete ping
									if (data.isComplete()) {
										
										// Flag 1 pings go to downvisionHistory and mainListener, flag 0
										// pings to sonarHistory and auxListener. An exception
										// from either is logged, that ping is dropped and the loop
										// continues.
										try {
											// Handle channel 1 ping
											if (result.getFlags() == 1) {
												if (this.service.downvisionHistory != null) {
													this.service.downvisionHistory.addPing(data, result, deviceSettings);
												}
												
												// If we have a listener, deliver ping data to the listener
												if (this.service.mainListener != null) {
													this.service.mainListener.onPing(data, result, deviceSettings);
												}
											}
											
											// Handle channel 0 ping
											if (result.getFlags() == 0) {
												if (this.service.sonarHistory != null) {
													this.service.sonarHistory.addPing(data, result, deviceSettings);
												}
												
												// If we have a listener, deliver ping data to the listener
												if (this.service.auxListener != null) {
													this.service.auxListener.onPing(data, result, deviceSettings);
												}
											}
										} catch(Exception ex) {
											Log.w(SounderService.TAG, "Trying to hangle ping when there is no history! Channel: " + result.getFlags());
										}
									}
								}
							}
							break;
						}
						case 2556162: {
							PingResults ping = this.sounderReader.getPingResults();
							
							// See which channel
							int channel;
							if (1 == ping.getFlags()) {
								channel = 1;
							} else if (ping.getFlags() == 0) {
								channel = 0;
							} else {
								channel = -1;
							}
							
							// always reply
							this.service.postMessage(101, 0, channel, null);
							break;
						}
						case 2556168:
							// Report the bottom depth and its channel
							int channel;
							// The bottom depth travels in arg1 of message 104.
							int bottomDepth = this.sounderReader.getMasterBottom().getBottomDepth();
							PingResults ping = this.sounderReader.getPingResults();
							if (1 == ping.getFlags()) {
								channel = 1;
							} else if (ping.getFlags() == 0) {
								channel = 0;
							} else {
								channel = -1;
							}
							this.service.postMessage(104, bottomDepth, channel, null);
							break;
						case 2556166:
							if (this.sounderReader.getSystemSettings().isUpdated()) {
								this.service.postEvent(102);
							}
							break;
						case 2556164:
							this.service.postEvent(103);
							break;
						case 2556173:
							// Bit 0x100 of the error code selects event 15 when set, 16 otherwise.
							if ((this.sounderReader.getAlarmInfo().getErrorCode() & 0x100) != 0) {
								this.service.postEvent(15);
							} else {
								this.service.postEvent(16);
							}
							break;
						default:
							// ignore
							break;
					}
				}
		} catch(Throwable e) {
			String message = "Error in TraceTask:\n" + Log.getStackTraceString(e);
			Log.e(SounderService.TAG, message);
			this.service.errorReporter.writeReport("trace", message);
		}
		// Reached after an interrupt, an SSID change or an error; traceTask itself is not cleared
		// here.
		Log.w(SounderService.TAG, "Trace task finished");
		
	}
}
