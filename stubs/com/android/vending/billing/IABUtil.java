package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the Play Store's in-app billing service, in the shape of an in-app billing helper:
 * setup, an ownership query, a purchase flow, the activity result and dispose. No store is here,
 * so it always answers unpaid: nothing is owned and every purchase flow ends without a purchase.
 */
public class IABUtil {

	public interface OnFinishedListener {
		void onFinished(boolean result);
	}

	private int pendingRequestCode = -1;
	private OnFinishedListener purchaseListener;

	public IABUtil(Context context, String base64PublicKey) {
	}

	public void startSetup(OnFinishedListener listener) {
		listener.onFinished(true);
	}

	public void queryOwned(String sku, OnFinishedListener listener) {
		listener.onFinished(false);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnFinishedListener listener) {
		pendingRequestCode = requestCode;
		purchaseListener = listener;
		// No store screen opens, so the flow comes back at once as cancelled.
		handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
	}

	/** Takes the result of a pending purchase flow, which never holds a purchase here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(purchaseListener == null || requestCode != pendingRequestCode)
			return false;
		OnFinishedListener listener = purchaseListener;
		purchaseListener = null;
		listener.onFinished(false);
		return true;
	}

	public void dispose() {
		purchaseListener = null;
	}
}
