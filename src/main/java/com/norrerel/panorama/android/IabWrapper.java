package com.norrerel.panorama.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IABUtil;

/**
 * Buys and checks the premium upgrade through in-app billing, and reports each outcome to the
 * PremiumUpgradeListener.
 */
public class IabWrapper {

	private static final String TAG = "NORREREL-PANORAMA-IAB";
	private static final String SKU_PREMIUM = "premium";
	private static final int RC_REQUEST = 10001;
	// The app's licence key from the store's console goes here.
	private static final String BASE64_PUBLIC_KEY = "YOUR_APP_LICENSE_KEY";

	private final Activity activity;
	private final PremiumUpgradeListener listener;
	private IABUtil helper;

	// The ownership query and the purchase flow both end here.
	private final IABUtil.OnFinishedListener upgradeResult = new IABUtil.OnFinishedListener() {
		@Override
		public void onFinished(boolean isPremium) {
			listener.onUpgradeResult(isPremium);
		}
	};

	public IabWrapper(Activity activity, PremiumUpgradeListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setupIAP() {
		helper = new IABUtil(activity, BASE64_PUBLIC_KEY);
		helper.startSetup(new IABUtil.OnFinishedListener() {
			@Override
			public void onFinished(boolean success) {
				if(success) {
					helper.queryOwned(SKU_PREMIUM, upgradeResult);
				} else {
					Log.e(TAG, "In-app billing setup failed");
					listener.onUpgradeResult(false);
				}
			}
		});
	}

	public void onUpgradeAppButtonClicked(View v) {
		helper.launchPurchaseFlow(activity, SKU_PREMIUM, RC_REQUEST, upgradeResult);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		helper.dispose();
	}
}
