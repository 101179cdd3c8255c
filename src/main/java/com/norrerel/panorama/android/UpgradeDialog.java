/*
 * Shows the upgrade dialog in a transparent window. A tap on its buy button is checked for a
 * network connection through the hosting PanoramaSettingsNew activity, may log an analytics event,
 * and is then passed to the IabWrapper. The button disables itself on a tap and only
 * enableBuyButton turns it back on. Pressing back finishes the hosting activity instead of only
 * closing the dialog.
 */
package com.norrerel.panorama.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrerel.panorama.google.analytics.PanoramaAnalyticsApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UpgradeDialog extends Dialog {

	private Context context;
	private Button buy;
	private IabWrapper mHelper;
	private AlertDialog alertDialog;
	
	public UpgradeDialog(Context context, IabWrapper helper) {
		super(context, R.style.NewDialog);
		this.context = context;
		this.mHelper = helper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iapurchase_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    buy = findViewById(R.id.buy);
	    buy.setTextColor(Color.WHITE);
	    buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!((PanoramaSettingsNew)context).isNetworkConnected()) {
					showAlert("Enable Wi-Fi/3G", "Internet access is required to download images. Please enable your Wi-Fi/3G network connection from settings and continue.");
				} else {
					// The analytics event is sent only when the host activity reports that Google
					// Play services are available.
					if(((PanoramaSettingsNew)context).isGooglePlayServicesAvailable) {
						Tracker t = ((PanoramaAnalyticsApplication)((Activity)context).getApplication()).getTracker(PanoramaAnalyticsApplication.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
				        	.setCategory("UPGRADE")
				        	.setAction("Panorama_Upgrade_Clicked")
				        	.setLabel("Panorama_Upgrade_action")
				        	.build());
						GoogleAnalytics ganalytics = GoogleAnalytics.getInstance(((Activity)context).getBaseContext());
				        // dispatchLocalHits sends the queued hit now instead of waiting for the
				        // next scheduled dispatch.
				        ganalytics.dispatchLocalHits();
					}
					// Disabling the button before the hand-off stops repeated taps from starting a
					// second purchase flow.
					buy.setEnabled(false);
					mHelper.onUpgradeAppButtonClicked(v);
				}
			}
		});
	}
	
	public void enableBuyButton() {
		// buy is assigned only in onCreate, so a call made before the dialog is first shown does
		// nothing.
		if(buy != null) {
			buy.setEnabled(true);
		}
	}
	
	private void showAlert(String title, String msg) {
	    alertDialog = new AlertDialog.Builder(context)
	    .setCancelable(false)
	    .setTitle(title)
	    .setMessage(msg)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing...
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .create();
	    alertDialog.show();
	}


	@Override
	public void dismiss() {
		super.dismiss();
		// Any network alert opened by this dialog is closed along with it.
		if(alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * super is not called, so back closes the whole activity rather than just the dialog.
	 */
	@Override
	public void onBackPressed() {
		((Activity)context).finish();
	}
	
	
}
