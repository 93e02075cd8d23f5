/*
 * Helpers for checking for and obtaining the client app that licensing depends on. An install is
 * confirmed by matching the package's signing certificate, version gates come from its
 * versionCode, and feature and cancel state are read from its content providers. When the client
 * is too old, isNeedCloseAppToUpdate sends the user to download it and tells the caller to stop.
 * Activities get a dialog for this; services and other contexts get a direct view intent.
 */
package net.peltarel.android.licensing.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.util.ResourceBundle;

import net.peltarel.android.licensing.LicenseCheckerCallback;
import net.peltarel.android.licensing.Logger;

public final class SMartClientUtils {

	public static final String CLIENT_PKG_NAME = "net.smart.appstore.client";

	/**
	 * Feature ids accepted by isSupport; any other id makes it return false.
	 */
	public static final int SUPPORT_APP_SELF_PURCHASE = 10,
			SUPPORT_SERVER_PORDUCT_PURCHASE = 11;

	/**
	 * Compared against the character form of each signing certificate of the client package.
	 */
	private static final String OFFICIAL_SIGN = "30820259308201c2a00302010202044ac035ac300d06092a864886f70d01010505003071310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569310f300d060355040a13066665746e6574310b3009060355040b130269743122302006035504031319636c69656e742e61707073746f72652e736d6172742e6e6574301e170d3039303932383034303335365a170d3337303231333034303335365a3071310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569310f300d060355040a13066665746e6574310b3009060355040b130269743122302006035504031319636c69656e742e61707073746f72652e736d6172742e6e657430819f300d06092a864886f70d010101050003818d00308189028181008c43cc4f77e5b03395b048531080cdd201045076442955f4eb51589bdb03f3b4c5aa47ba5749254282ec7bd825d6da8a4669ec1c4be876cece47f3c8a8ece800e8d648af077a45a0f7a63837b6ca2033af80a04c98185e176a62141838757cdbf5cd18bdbfdc38e3f61a42ac931f03f1df59594c86bc8ef03324b751b2fa4bb50203010001300d06092a864886f70d01010505000381810042caea4e62ad108484029a5ed7982230efada3e5326dca6f96af2ffa2a0ab9f5fd99d5994888108479f6968800d655f1790838524210524fbfee989bd8529d061f06b42c87fae6e3658c2c8b111ea4e413df95ad4ef66fdd863d014180981f236726c9583721623073c345d02b5726958edaed30bd31328b49f59a5b9f3eb0ba";

	/**
	 * Returns true only when the client is installed with a matching signature but is below
	 * version 300; if it is missing entirely, nothing happens and the result is false.
	 */
	public static boolean isNeedCloseAppToUpdate(Context context,
			LicenseCheckerCallback callback) {

		boolean needClose = false;

		if (isClientInstalled(context) && !isSmartVersionQualified(context)) {

			// A service cannot show this dialog, so the download is opened directly and the
			// service stops itself.
			if (context instanceof Service) {

				downloadClient(context);
				((Service) context).stopSelf();

			} else {
				// An activity gets a confirmation dialog that finishes it on any answer. Other
				// contexts open the download and report MUST_UPDATE_SMART_CLIENT, and only this
				// path uses the callback.
				if (context instanceof Activity) {

					downloadClientByDialog(context);
				} else {
					downloadClient(context);
					callback.dontAllow(LicenseCheckerCallback.DontAllowReason.MUST_UPDATE_SMART_CLIENT, null);
				}
			}
			needClose = true;
		}

		return needClose;
	}

	public static boolean isClientInstalled(Context ctx) {

		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(CLIENT_PKG_NAME,
					PackageManager.GET_SIGNATURES);
			Signature[] signs = pi.signatures;
			// One matching certificate is enough; a missing package is reported as not installed
			// instead of throwing.
			for (Signature sign : signs) {
				if (sign.toCharsString().equals(OFFICIAL_SIGN)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public static final boolean isSmartVersionQualified(Context ctx) {

		boolean clientExists = false;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo(SMartClientUtils.CLIENT_PKG_NAME, 1).versionCode;
			Logger.d("Smart versionCode: " + versionCode, SMartClientUtils.class);
			// Versions 300 and above qualify; a missing package returns false.
			if (versionCode < 300) {
				Logger.d("Smart versionCode < 300 ", SMartClientUtils.class);
			} else {
				Logger.d("Smart versionCode is >= 300 ", SMartClientUtils.class);
				clientExists = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return clientExists;
	}

	public static final boolean isSupport(int supportId, Context ctx) {

		String support = null;

		PackageManager packageManager = ctx.getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo(SMartClientUtils.CLIENT_PKG_NAME, 1).versionCode;
			// Clients below 160 report no support without the provider being asked.
			if (versionCode < 160) {
				return false;
			}

			switch (supportId) {

			case SUPPORT_APP_SELF_PURCHASE:
				support = "AppSelfPurchase";
				break;

			case SUPPORT_SERVER_PORDUCT_PURCHASE:
				support = "ServerProductPurchase";
				break;
			default:
				return false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		// For example, SUPPORT_APP_SELF_PURCHASE on a client at version 200 queries the
		// Support/AppSelfPurchase path, with the fixed string passed as the selection arguments.
		Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/Support/"
				+ support);
		Cursor cur = ctx.getContentResolver().query(uri, null, null,
				new String[] { "3.0.2" }, null);
		// Support is true only when the first column of the first row is 1; a null cursor, no rows
		// or a read error gives false.
		if (cur != null && cur.moveToNext()) {
			try {
				
				return cur.getInt(0) == 1;
				
			} catch (Exception e) {
				Logger.e("ClientUtils.isSupport(" + supportId + ")", e, SMartClientUtils.class);
			} finally {
				cur.close();
			}
		}
		return false;
	}

	public static void downloadClientByDialog(Context context) {

		final ResourceBundle res = ResourceFactory.getResourceBundle();
		String btnNO = res.getString("Btn.cancel");
		String btnOK = res.getString("Btn.continue");
		String title = res.getString("Msg.downloadClient");
		String msg = res.getString("AppSelfPurchase.clientNeedInstall");

		// Every way out of the dialog, whether accept, decline or cancel, finishes the context
		// when it is an activity, so the app closes whatever the user picks.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)

		.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				downloadClient(context);

				SMartClientUtils.attemptToFinishByContext(context);
			}
		})

		.setNegativeButton(btnNO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				SMartClientUtils.attemptToFinishByContext(context);
			}
		})

		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

				SMartClientUtils.attemptToFinishByContext(context);
			}
		})

		.show();
	}

	private static boolean attemptToFinishByContext(Context context) {

		if (context instanceof Activity) {
			((Activity) context).finish();
			return true;
		}

		return false;
	}

	/**
	 * The update flag only chooses between the install and upgrade messages. Unlike
	 * downloadClientByDialog, no choice finishes the activity.
	 */
	static void downloadClient(final Activity activity, boolean update) {

		final ResourceBundle res = ResourceFactory.getResourceBundle();
		String btnNO = res.getString("Btn.cancel");
		String btnOK = res.getString("Btn.continue");
		String title = res.getString("Msg.downloadClient");
		String message;
		if (update) {
			message = res.getString("AppSelfPurchase.clientNeedUpgrade");
		} else {
			message = res.getString("AppSelfPurchase.clientNeedInstall");
		}

		new AlertDialog.Builder(activity)

		.setTitle(title).setMessage(message)

		.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				downloadClient(activity);
			}
		})

		.setNegativeButton(btnNO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})

		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		})

		.show();
	}

	public static final void downloadClient(Context ctx) {

		Uri uri = Uri.parse("https://store.example/appserver/storeclient.apk");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required when the context is not an activity, as on the service path above.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	public static final String getClientAppLabel(Context ctx) {

		String label;
		PackageManager pm = ctx.getPackageManager();
		try {
			// GET_UNINSTALLED_PACKAGES lets a package removed with its data kept still supply its
			// label; otherwise the bundled Client.label text is used.
			ApplicationInfo ai = pm.getApplicationInfo(
					SMartClientUtils.CLIENT_PKG_NAME,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			CharSequence appName = ai.loadLabel(pm);
			label = appName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			label = ResourceFactory.getResourceBundle().getString("Client.label");
		}
		return label;
	}
	
	/**
	 * Provider read by isSdkCancel, under a different authority from the one isSupport queries.
	 */
	private static final Uri SDK_PROCESS_CONTENT_URI = Uri.parse("content://net.peltarel.android.appstore.client.provider.SdkProcess/Processes"); 
	
	public static boolean isSdkCancel(Context context) {
		
		String packageName = context.getPackageName();
		
		ContentResolver contentResolver = context.getContentResolver();
		// Asks for the sdk_cancel column of the row whose packageName is this app's own package.
		Cursor cur = contentResolver.query(SDK_PROCESS_CONTENT_URI, new String[]{"sdk_cancel"}, "packageName=?", new String[]{packageName}, null);
		boolean cancel = false; 
		// A missing provider, no row, or any value other than 1 leaves cancel false. Once a cursor
		// exists it is closed whatever happens, and errors from closing are ignored.
		if (cur != null) {
			try {
				if (cur.moveToNext()) {
					cancel = cur.getInt(0) == 1; 
				}
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
					
				}
			}
		}
		
		return cancel;
	}
}
