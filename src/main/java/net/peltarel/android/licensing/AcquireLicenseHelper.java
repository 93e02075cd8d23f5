/*
 * Starts licensing through one of the installed clients in the array given at construction. When
 * that array is null or empty, it instead opens a web download page for a client and finishes the
 * calling activity. helpAcquire is the entry point: it gates on the shared
 * LicenseChecker.sdkCancel flag, then shows a chooser dialog when several clients exist or goes
 * straight to the single one. Both paths end in startActivityForLicensing, which passes the stored
 * purchase id on to Client. downloadClient builds the download address from the calling package,
 * its version code and the platform SDK level.
 */
package net.peltarel.android.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import net.peltarel.android.licensing.smart.ResourceFactory;

/**
 * 幫助開始授權，若尚無Client則下載Client.
 */
public final class AcquireLicenseHelper {
  
  /**
   * Clients found on the device, in the order the chooser dialog lists them; the index the dialog
   * reports maps straight back into this array.
   */
  private final Client[] mClients;
  
  private final String mInAppPurchaseId;
  
  private static final String DOWNLOAD_CLIENT_URL = "http://www.licensing.example/ckserver/download_client";
  
  private static final String DOWNLOAD_CLIENT_URL_STAGING = 
      "http://staging.licensing.example/ckserver/download_client";
  
  private static final String DOWNLOAD_CLIENT_URL_TEST_STAGING =
      "http://stagingdeveloper.licensing.example/ckserver/download_client";
  
  AcquireLicenseHelper(Client[] clients, String inAppPurchaseId) {
    this.mClients = clients;
    this.mInAppPurchaseId = inAppPurchaseId;
  }
  
  /**
   * @return the clients
   */
  public Client[] getClients() {
    // Returns a copy of the array, so a caller that reassigns an element does not change which
    // clients helpAcquire offers.
    return mClients.clone();
  }
  
  /**
   * @return the inAppPurchaseId
   */
  public String getInAppPurchaseId() {
    return mInAppPurchaseId;
  }
  
  /**
   * 在其他程式內啟動授權.
   * 
   * <p>
   * 若手機未安裝任何Client，則會下載Client並結束目前的Activity，反之則會開啟授權功能. <br />
   * 如果手機上有多個Client，會顯示選單提供使用者選擇.
   * </p>
   * 
   * @param activity 目前的Activity
   * @param broadcast 當於Client授權成功，會廣播此字串，若提供<code>null</code>則不會廣播
   */
  public void helpAcquire(final Activity activity, final String broadcast) {
    if (null == mClients || mClients.length == 0) {
      downloadClient(activity);
      // Finishing here leaves the browser, started as a new task by downloadClient, in front of
      // the user.
      activity.finish();
      return;
    }
    
    // sdkCancel為true時本次不啟動授權並重設旗標，否則設定旗標後繼續授權
    if (LicenseChecker.sdkCancel) {
      Logger.d("sdk_cancel is true, so stop licensing.", getClass());
      LicenseChecker.sdkCancel = false;
      return;
    } 
    
    Logger.d("sdk_cancel is false, so go on licensing.", getClass());
    // Setting the flag makes the next call return early and reset it, so calls alternate: the
    // first call starts licensing, the second does nothing, and the third starts it again.
    LicenseChecker.sdkCancel = true;
    
    if (mClients.length != 1) {
      AlertDialog.Builder bdr = new AlertDialog.Builder(activity);
      bdr.setTitle(ResourceFactory.getResourceBundle().getString("S_Club_Message"));
      // Labels are copied in array order so that the index the dialog reports picks the matching
      // Client in onClick.
      final CharSequence[] items = new String[mClients.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = mClients[i].mLabel;
      }
      bdr.setItems(items, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          startActivityForLicensing(activity, mClients[which], broadcast);
        }
      });
      bdr.show();
      
    } else {
      startActivityForLicensing(activity, mClients[0], broadcast);
    }
    
  }
  
  /**
   * <p>
   * 啟動Client的授權功能. <br /> 
   * 此行為會對指定的Client作用，並不會看原程式有依賴或是安裝哪些Client.
   * </p>
   * 
   * @param ctx Context
   * @param client Client
   * @param licensedBroadcast 當授權成功會廣播此字串，若提供<code>null</code>則不會廣播
   */
  public void startActivityForLicensing(final Context ctx, final Client client,
      final String licensedBroadcast) {
    client.startActivityForLicensing(ctx, licensedBroadcast, mInAppPurchaseId); 
  }
  
  /**
   * 若Client不存在，則需要下載.
   * 
   * @param ctx Context
   */
  public void downloadClient(Context ctx) {
    //若需要Client，下載Client
    StringBuilder webAddr = new StringBuilder();
    webAddr.append(DOWNLOAD_CLIENT_URL);
    String packageName = ctx.getPackageName();
    String appv = LicenseChecker.getVersionCode(ctx, packageName);
    // The query string has three parameters appended after the fixed base address, in the form
    // ?pkg=<calling package>&appv=<its version code>&aver=<SDK level>.
    String aver = "" + Build.VERSION.SDK;
    webAddr.append("?pkg=").append(packageName);
    webAddr.append("&appv=").append(appv);
    webAddr.append("&aver=").append(aver);
    
    Logger.d("downloadClient Uri: " + webAddr.toString(), getClass());
    Uri uri = Uri.parse(webAddr.toString());
    
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // NEW_TASK is needed because ctx may be a non-activity Context, and starting an activity from
    // one without this flag fails.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuilder bdr = new StringBuilder();
    // A null array is reported as size 0 rather than failing.
    bdr.append("Client size: ").append(mClients == null ? 0 : mClients.length);
    bdr.append(", InAppPurchaseId: ").append(mInAppPurchaseId);
    return bdr.toString();
  }
}
