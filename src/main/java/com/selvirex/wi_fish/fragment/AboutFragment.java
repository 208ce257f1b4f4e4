/*
 * Shows an unframed dialog with the app version and, once a sounder service has been supplied, the
 * sounder model and its software version. The service comes through setSonarService and not
 * through the arguments bundle, so it must be set again after the fragment is recreated.
 * updateVersionViews fills the views from onActivityCreated and can be called again later to
 * refresh them. Before the view exists it does nothing.
 */
package com.selvirex.wi_fish.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.service.SounderControl;

public class AboutFragment extends DialogFragment {
	
	
	private SounderControl sonarService;
	
	
	public static AboutFragment newInstance() {
		return new AboutFragment();
	}
	
	
	public void setSonarService(SounderControl sonarService) {
		this.sonarService = sonarService;
	}
	
	
	public void updateVersionViews() {
		View view = getView();
		if (view != null) {
			TextView appLabel = (TextView)view.findViewById(R.id.app_version);
			// The app version is a fixed literal. It is not read from the package.
			String apkVersion = "v0.6.25";
			appLabel.setText(apkVersion);
			
			TextView sonarLabel = (TextView)view.findViewById(R.id.wifish_version_label);
			TextView sonarVersion = (TextView)view.findViewById(R.id.wifish_version);
			if (sonarService == null) {
				sonarLabel.setText(R.string.not_connected);
				sonarVersion.setText("");
			} else {
				String model = sonarService.getDeviceInfo().getSounderName();
				// The version is "v" followed by the major and minor bytes joined by a dot, so
				// major 6 and minor 2 give "v6.2". The model and the version both fill the
				// wifish_version format string shown on the label.
				String softwareVersion = "v" + sonarService.getSystemStatus().getSoftwareVersionMajor() + "." + 
						sonarService.getSystemStatus().getSoftwareVersionMinor();
				sonarLabel.setText(getString(R.string.wifish_version, model, softwareVersion));
			}
		}
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    updateVersionViews();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("AboutFragment", "onCreate");
	    setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("AboutFragment", "onCreateView");
		return inflater.inflate(R.layout.about_popup, container, false);
	}
	
}
