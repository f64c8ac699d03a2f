/*
 * Receives the SMS purchase SDK's callbacks for the game activity and turns each billing result
 * into that activity's success or failure path; only onBillingFinish acts.
 */
package com.gardabex.xyxx;

import android.content.Context;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;

public class IAPListener implements OnSMSPurchaseListener {
	private XyXx listener;
	public IAPListener(Context context) {
		// The context must be the XyXx activity itself, or this cast throws.
		listener = (XyXx) context;
	}

	public void onAfterApply() {
	}

	public void onAfterDownload() {
	}

	public void onBeforeApply() {
	}

	public void onBeforeDownload() {
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1) {
		// Only code 1001 counts as success; any other code first queues a toast id for the handler
		// (8–12 for the listed codes, 5 otherwise), then reports failure.
		if (code == 1001) {
			listener.onBillingSuccess();
		} else {
			if (code == 274) {
				XyXx.sendInteractMessage(8);
			} else if (code == 270) {
				XyXx.sendInteractMessage(9);
			} else if (code == 1213) {
				XyXx.sendInteractMessage(10);
			} else if (code == 1105) {
				XyXx.sendInteractMessage(11);
			} else if (code == 1215) {
				XyXx.sendInteractMessage(12);
			} else {
				XyXx.sendInteractMessage(5);
			}
			listener.onBillingFail();
		}
	}

	@Override
	public void onInitFinish(int code) {
	}

	public void onQueryFinish(int code, HashMap arg1) {
	}

	public void onUnsubscribeFinish(int code) {
	}

}
