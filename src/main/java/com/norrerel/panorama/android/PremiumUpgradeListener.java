/*
 * Callback for the outcome of a premium upgrade check, true when upgraded.
 */
package com.norrerel.panorama.android;

public interface PremiumUpgradeListener {
	public void  onUpgradeResult(boolean isUpgraded);
}
