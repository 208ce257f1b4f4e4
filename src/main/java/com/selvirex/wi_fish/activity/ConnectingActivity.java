/*
 * Shows a connecting screen while a started and bound SounderService tries to connect, then opens
 * the sonar trace screen on success or a failure pane on failure. Progress arrives as Message
 * codes on this activity's Handler, which is handed to the controller: 1 resets the panes, 10
 * means connected, 11 means failed, and 14 is a self-posted delayed message that opens the
 * slideshow. The ConnectionState field tracks the flow from INIT to CONNECTING to CONNECTED or
 * FAILED, and survives rotation through the saved bundle. onResume creates the Handler and binds,
 * onServiceConnected passes the Handler on and starts the connect, and onPause detaches it and
 * unbinds.
 */
package com.selvirex.wi_fish.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.service.LocalBinder;
import com.selvirex.wi_fish.service.SounderControl;
import com.selvirex.wi_fish.service.SounderService;
import com.selvirex.wi_fish.util.WakeLockHolder;

public class ConnectingActivity extends Activity implements ServiceConnection, Handler.Callback,
		View.OnClickListener {
	/**
	 * Recreated in every onResume and passed to the controller in onServiceConnected; onPause
	 * passes null in its place.
	 */
	private Handler handler;
	/**
	 * Set to INIT by the constructor, restored from the bundle in onCreate, and reset to INIT in
	 * onPause unless the pause is a configuration change.
	 */
	private ConnectionState state;
	/**
	 * Null until onServiceConnected runs.
	 */
	private SounderControl controller;
	private View connectingView, failedView, findMoreView;
	private Button retryButton;
	private WakeLockHolder wakeLock;
	private TextView networkState, networkStateText;
	private ImageView wifishLink, dragonflyLink;
	private Button findOutButton;
	/**
	 * Read from the current intent's skip_detect extra; when true, onServiceConnected goes
	 * straight to the failed pane without connecting.
	 */
	private boolean skipDetect;
	
	public ConnectingActivity() {
		state = ConnectionState.INIT;
	}
	
	// Open URL from string resource
	@SuppressWarnings("deprecation")
	private void openUrl(int stringId) {
		Intent implicitIntent;
		Uri webPage;
		
		// The string resource holds the link itself, which is parsed into a Uri for an ACTION_VIEW
		// intent.
		webPage = Uri.parse(getString(stringId));
		implicitIntent = new Intent(Intent.ACTION_VIEW);
		implicitIntent.setData(webPage);
		// Nothing opens when no installed app can open the link.
		try {
			startActivity(implicitIntent);
		} catch (ActivityNotFoundException e) {
			// Ignore
		}
	}
	
	private void openSonarTrace() {
		Intent intent = new Intent(this, SonarTraceActivity.class); 
		startActivity(intent);
		// Finishing removes this screen from the back stack, so leaving the trace screen does not
		// return here.
		finish();
	}
	
	// Retrieve user-friendly SSID from system service
	@SuppressWarnings("deprecation")
	private String getNetworkName() {
		// Starts as the Wi-Fi-off message, which is kept when there is no Wi-Fi manager or Wi-Fi
		// is disabled.
		String str = getString(R.string.wifi_off);
		WifiInfo winfo;
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		if ((wm == null) || !wm.isWifiEnabled()) {
			// If no WIFI service present, give a default message
		} else {
			// Retrieve connection info
			winfo = wm.getConnectionInfo();
			// A disconnected supplicant, a null SSID or the literal "0x" all yield the
			// no-connection message.
			if (winfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
				str = getString(R.string.no_connection);
			} else {
				str = winfo.getSSID();
				
				if (str == null) {
					str = getString(R.string.no_connection);
				} else {
					if (str.equals("0x")) {
						str = getString(R.string.no_connection);
					} else if (str.startsWith("\"") && str.endsWith("\"")) { 
						// Only an SSID wrapped in double quotes on both ends is stripped, e.g.
						// "Boat" in quotes becomes Boat; other names are returned as they are.
						str = str.substring(1, str.length() - 1);
					}
				}
			}
		}
		
		return str;
	}
	
	/**
	 * Calls shutdown on the controller, if one is bound, before finishing; back presses use this
	 * so that leaving the screen also ends the controller's work.
	 */
	public void stopAndFinish() {
		if (controller != null) {
			controller.shutdown();
		}
		finish();
	}
	
	@Override
	public boolean handleMessage(Message m) {
		boolean handled = true;
		
		// arg1 is only logged; the message returns the screen to the connecting pane.
		if (m.what == 1) { // maximum progress
			Log.w("ConnectingActivity", "Set Max Progress = " + m.arg1);
			failedView.setVisibility(View.GONE);
			findMoreView.setVisibility(View.GONE);
			connectingView.setVisibility(View.VISIBLE);
		} else if (m.what == 2) { // progress value, nothing to do

		} else if (m.what == 10) { // connected
			state = ConnectionState.CONNECTED;
			// Cancels the controller's timeout before leaving for the trace screen.
			controller.cancelTimeout();
			openSonarTrace();
		} else if (m.what == 11) { // connection failed
			state = ConnectionState.FAILED;
			connectingView.setVisibility(View.GONE);
			findMoreView.setVisibility(View.VISIBLE);
			failedView.setVisibility(View.VISIBLE);
			
			networkStateText.setText(getNetworkName());

			// Make the retry button visible, but let a timer change to slideshow
			retryButton.setVisibility(View.VISIBLE);
			// Removing any pending 14 first keeps a single slideshow timer, so a repeated failure
			// restarts the 30-second countdown rather than adding a second one.
			handler.removeMessages(14);
			handler.sendMessageDelayed(handler.obtainMessage(14), 30000);
		} else if (m.what == 14) { // start slideshow
			startActivity(new Intent(this, SlideshowActivity.class));
		} else {
			// Unknown codes return false so the Handler treats them as unhandled.
			handled = false;
		}
		
		return handled;
	}

	@Override
	public void onBackPressed() {
		stopAndFinish();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.retry_button) {
			Log.d("ConnectingActivity", "Retry connection...");
			
			// Remove the message that should start the slideshow
			handler.removeMessages(14);
			
			// Hide the failed connection pane
			failedView.setVisibility(View.GONE);
			findMoreView.setVisibility(View.GONE);
			
			// Retry connection
			controller.connect();
			
			// Marking CONNECTING stops onServiceConnected from starting a second connect if the
			// activity rebinds during the retry.
			state = ConnectionState.CONNECTING;
		} else if (view.getId() == R.id.wifish_link) {
			openUrl(R.string.wifish_link);
		} else if (view.getId() == R.id.dragonfly_link) {
			openUrl(R.string.dragonfly_link);
		} else if (view.getId() == R.id.find_out_button) {
			openUrl(R.string.find_out_button);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("ConnectingActivity", "onCreate");
		super.onCreate(savedInstanceState);
		
		// Restore previous state
		if (savedInstanceState != null) {
			// A missing entry restores as null, which falls back to INIT.
			state = (ConnectionState) savedInstanceState.getSerializable("state");
			
			if (state == null) {
				state = ConnectionState.INIT;
			}
		} else {
			state = ConnectionState.INIT;
		}
		
		// Inflate view
		setContentView(R.layout.activity_connecting);
		
		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Acquired in onResume and released in onPause, alongside FLAG_KEEP_SCREEN_ON.
		wakeLock = new WakeLockHolder(getApplicationContext(), "ConnectingActivity");
		
		// Get views
		connectingView = findViewById(R.id.connecting_ui);
		failedView = findViewById(R.id.connection_failed_ui);
		findMoreView = findViewById(R.id.find_more_ui);

		((TextView) findViewById(R.id.version)).setText("0.6.25");
		
		// Retry button listener
		retryButton = (Button) findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		
		// Network status
		networkState = (TextView) findViewById(R.id.network_state);
		networkStateText = (TextView) findViewById(R.id.network_state);
		
		// Bind controls
		wifishLink = (ImageView) findViewById(R.id.wifish_link);
		wifishLink.setOnClickListener(this);
		dragonflyLink = (ImageView) findViewById(R.id.dragonfly_link);
		dragonflyLink.setOnClickListener(this);
		findOutButton = (Button) findViewById(R.id.find_out_button);
		findOutButton.setOnClickListener(this);
	
		// Start the sounder service
		startService(new Intent(this, SounderService.class));
	}
	
	@Override
	protected void onPause() {
		Log.i("ConnectingActivity", "onPause");
		super.onPause();
		
		// Allow device to turn off
		wakeLock.release();
		
		// Cancel slideshow timer
		handler.removeMessages(14);
		
		// We may choose to do nothing if the instance is null
		if (this.controller != null) {
			// Passes null as the handler while paused; the next onServiceConnected passes the new
			// one.
			controller.setHandler(null);
		}
		
		// On a rotation the connect attempt and the saved state carry over; when the activity is
		// really leaving, the timeout and connect are cancelled and the state goes back to INIT,
		// so the next resume starts a fresh attempt.
		if (!this.isChangingConfigurations()) {
			Log.d("ConnectingActivity", "Activity away");
			
			if (this.controller != null) {
				controller.cancelTimeout();
				controller.cancelConnect();
			}
			
			state = ConnectionState.INIT;
		}
		
		unbindService(this);
	}
	
	@Override
	protected void onResume() {
		Log.i("ConnectingActivity", "onResume");
		super.onResume();
		
		// Keep device on
		wakeLock.acquire();
		
		// Get intent 
		Intent intent = getIntent();
		if (intent != null) {
			// Re-read on every resume, so the flag comes from whichever intent is current.
			skipDetect = intent.getBooleanExtra("skip_detect", false);
		}
		
		// Create new handler
		handler = new Handler(this);
		
		// Initialize views
		if (state == ConnectionState.INIT) {
			failedView.setVisibility(View.GONE);
			findMoreView.setVisibility(View.GONE);
			connectingView.setVisibility(View.VISIBLE);
			
			// Posts code 2, which handleMessage accepts without changing anything.
			handler.sendMessage(handler.obtainMessage(2, 0, 0));
		} else if (state == ConnectionState.FAILED) {
			failedView.setVisibility(View.VISIBLE);
			findMoreView.setVisibility(View.VISIBLE);
			connectingView.setVisibility(View.GONE);
			
			networkStateText.setText(getNetworkName());
			
			// Re-posts code 11 so that the failed pane and its 30-second slideshow timer,
			// cancelled in onPause, are set up again.
			handler.sendMessage(handler.obtainMessage(11));
		}
		
		boolean result;
		// BIND_AUTO_CREATE creates the service for the binding if it is not already running.
		result = bindService(new Intent(this, SounderService.class), this, BIND_AUTO_CREATE);
		if (!result) {
			Log.e("ConnectingActivity", "Could not bind the service!");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		Log.i("ConnectingActivity", "onSaveInstanceState");
		// Lets a rotated instance tell CONNECTING or FAILED apart from a fresh start.
		bundle.putSerializable("state", state);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d("ConnectingActivity", "Service connected");
		controller = ((LocalBinder) binder).getService();
		controller.setHandler(handler);
		
		// With skip_detect set, the failed pane is shown at once and no connect is attempted.
		if (skipDetect) {
			handler.sendMessage(handler.obtainMessage(11));
		} else if (state == ConnectionState.INIT) {
			// Only INIT starts a connect; CONNECTING after a rotation lets the running attempt go
			// on, and FAILED waits for the retry button.
			controller.connect();
			state = ConnectionState.CONNECTING;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.e("ConnectingActivity", "Service disconnected");
	}
}
