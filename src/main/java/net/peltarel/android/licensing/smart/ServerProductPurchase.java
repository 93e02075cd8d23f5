/*
 * Starts a server-side product purchase by passing validated payment details to a separate store
 * client app through an intent. Both public entry points call one private routine and differ only
 * in whether a missing or unsupported client triggers a client download. Invalid arguments throw;
 * every other outcome is reported as an int code.
 */
package net.peltarel.android.licensing.smart;

import android.app.Activity;
import android.content.Intent;

public final class ServerProductPurchase {

	/**
	 * Only RETURN_FORWARD_TO_PURCHASE means the purchase activity was started.
	 */
	public static final int RETURN_FORWARD_TO_PURCHASE = 1;
	public static final int RETURN_NO_CLIENT = 2;
	public static final int RETURN_UNSUPPORTED = 3;

	public static final int requestPayment(
			Activity act, String storeName, String paymentId, String dMd5) {
		return _requestClientAndPayment(act, storeName, paymentId, dMd5, false);
	}

	public static final int requestClientAndPayment(
			Activity act, String storeName, String paymentId, String dMd5) {
		return _requestClientAndPayment(act, storeName, paymentId, dMd5, true);
	}

	private static final int _requestClientAndPayment(
			Activity act, String storeName, String paymentId, String dMd5, boolean autoDownload) {
		if(act == null)
			throw new IllegalArgumentException("Activity is null.");
		if(isBlankString(storeName))
			throw new IllegalArgumentException("StoreName is blank.");
		if(isBlankString(paymentId))
			throw new IllegalArgumentException("PaymentId is blank.");
		if(isBlankString(dMd5))
			throw new IllegalArgumentException("DMD5 is blank.");
		// PaymentId must be 1 to 64 ASCII letters or digits, so "ab-1" is rejected.
		if(! paymentId.matches("[0-9a-zA-Z]{1,64}"))
			throw new IllegalArgumentException("PaymentId("+ paymentId +") is illegal.");

		int res = RETURN_FORWARD_TO_PURCHASE;

		// A missing client returns RETURN_NO_CLIENT before the support check is ever reached.
		if(! SMartClientUtils.isClientInstalled(act)) {
			if(autoDownload)
				SMartClientUtils.downloadClient(act, false);
			res = RETURN_NO_CLIENT;
		} else if(! SMartClientUtils.isSupport(
				10,
				act)) {
			if(autoDownload)
				SMartClientUtils.downloadClient(act, true);
			res = RETURN_UNSUPPORTED;
		} else {
			Intent intent = new Intent("net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
			intent.putExtra(
					"sdkVer",
					"3.0.2");
			intent.putExtra(
					"pkgId",
					act.getPackageName());
			intent.putExtra(
					"paymentId",
					paymentId);
			intent.putExtra(
					"storeName",
					storeName);
			intent.putExtra(
					"dMd5",
					dMd5);
			act.startActivity(intent);
		}

		return res;
	}

	private static final boolean isBlankString(String str) {
		// Whitespace-only input counts as blank, so " " is rejected.
		return (str==null) || (str.trim().length()==0);
	}

}
