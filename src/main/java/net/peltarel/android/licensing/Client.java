/*
 * Represents one installed client package and talks to it through an implicit activity intent and
 * through content providers whose authorities are the package name plus a fixed suffix.
 * checkLicense runs on its own thread: it reads user info and signed license data from two
 * providers and verifies them with the given validator. On any missing row, exception or rejected
 * data, it falls back to a query of the app-managed provider. checkLicense and getUserInfo each
 * start a ten-second timer thread that shares a synchronized test-and-set flag with the worker, so
 * the listener gets at most one result, with the timer supplying it if the worker has not.
 * isSubscribe and sendUserOpenAppLog are direct, blocking provider calls.
 */
package net.peltarel.android.licensing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Client實作.
 * 代表一個手機上安裝的Client，可進行授權與授權相關服務.
 */
public final class Client {
  
  /**
   * 代表套件名稱.
   */
  public final String mPackageName;
  
  /**
   * 代表Client的Label是什麼.
   */
  public final String mLabel;
  
  /**
   * 內部建構子，不提供外部建立新Client.
   * @param packageName
   * @param label
   */
  Client(String packageName, String label) {
    this.mPackageName = packageName;
    this.mLabel = label;
  }

  /**
   * 建立Client所提供的License Provider的URI.
   * @param packageName
   */
  static final Uri licenseProvderUri(String packageName) {
    return Uri.parse("content://" + packageName + ".provider.sdk.license");
  }
  
  /**
   * 建立Client所提供核准APP的Provider的URI.
   * @param packageName
   */
  static final Uri checkAppManagedProvderUri(String packageName) {
    return Uri.parse("content://" + packageName + ".provider.sdk.appmanaged");
  }
  
  /**
   * 建立Client所提供使用者資訊.
   * @param packageName
   */
  static final Uri userInfoProvderUri(String packageName) {
    return Uri.parse("content://" + packageName + ".provider.sdk.userinfo");
  }
  
  /**
   * 建立Client所使用者開啟SDK使用的APP.
   * @param packageName
   */
  static final Uri userOpenProviderUri(String packageName) {
    return Uri.parse("content://" + packageName + ".provider.sdk.useropen");
  }
  
  /**
   * 建立Client所提供訂閱服務的資料庫URI.
   * @param packageName
   */
  static final Uri subscribeInfoProvderUri(String packageName) {
    // This authority is not among the four that ClientFactory requires, so a listed client may
    // lack this provider; the query then yields no cursor and isSubscribe returns false.
    return Uri.parse("content://" + packageName + ".provider.sdk.subscription");
  }
  
  /**
   * 啟動Client授權.
   * @param ctx Context
   * @param licensedBroadcast Licensed後廣播字串
   * @param inAppPurchaseId 應用程式內購買的ID，可為<code>null</code>
   */
  void startActivityForLicensing(Context ctx, String licensedBroadcast, String inAppPurchaseId) {
    Logger.d("startActivityForLicensing by Client[" + mPackageName + "]", getClass());
    
    Intent intent = new Intent();
    
    // For Client授權的Action
    intent.setAction(mPackageName + ".ACTION.LICENSING");      
    
    // For Client知道是哪個應用程式要授權
    intent.putExtra("package_name", ctx.getPackageName());
    
    // For Client知道SDK的版本
    String sdkVersion = "3.0.2";
    intent.putExtra("sdk_version", sdkVersion);
    
    // For Client授權完成後的廣播
    if (null != licensedBroadcast) {
      intent.putExtra("licensed_broadcast", licensedBroadcast);
    }
    
    // 有提供inAppPurchaseId時才傳給Client
    if (null != inAppPurchaseId && inAppPurchaseId.trim().length() > 0) {
      intent.putExtra("in_app_purchase_id", inAppPurchaseId);
    }
    
    // This is an implicit intent, so if no activity handles the action, startActivity throws
    // ActivityNotFoundException to the caller.
    ctx.startActivity(intent);
  }
  
  /**
   * 傳送使用者開啟APP的Log.
   * @param ctx Context
   * @param appPackageName App套件名稱
   * @param versionId 版本
   */
  void sendUserOpenAppLog(final Context ctx, final String appPackageName, final Integer versionId) {
    final Uri uri = userOpenProviderUri(mPackageName);
    final ContentValues values = new ContentValues();
    values.put("pkg", appPackageName);
    values.put("versionId", versionId);
    // The row carries the calling app's package under pkg and versionId as given; the insert
    // result is not checked.
    ctx.getContentResolver().insert(uri, values);
    
    Logger.d("sentUserOpenAppLog by using Uri: " + uri, getClass());
  }
  
  private boolean isSmartClient() {
    // Only this one package name may license a monthly app directly in checkLicense.
    return "net.smart.appstore.client".equals(mPackageName);
  }
  
  /**
   * 判斷訂閱付費APP是否有付費
   * @param ctx Context
   * @param appPackageName APP套件名稱
   * @return 若有付費則回傳<code>true</code>，反之則<code>false</code>
   */
  boolean isSubscribe(Context ctx, String appPackageName) {
    boolean isSubscribe = false;
    final Uri uri = subscribeInfoProvderUri(mPackageName);
    // The provider receives the app package and the SDK version as selection arguments; only
    // column 0 of the first row is read.
    final Cursor cursor = ctx.getContentResolver().query(uri, null, null, 
        new String[]{appPackageName, "3.0.2"}, null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        final int code = cursor.getInt(0);
        // The app counts as subscribed only when that code equals MARKET_MANAGED (16); any other
        // code, no row, a null cursor or an exception gives false.
        isSubscribe = (CheckLicenseListener.MARKET_MANAGED == code);
        if (Logger.DEBUG) {
          Logger.d("Subscribed: " + isSubscribe, getClass());
        }
        
      } else if (Logger.DEBUG) {
        Logger.d("No Subscribe Cursor.", getClass());
      }
    } catch (Exception ex) {
      isSubscribe = false;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return isSubscribe;
  }
  
  /**
   * 檢查此Client是否可以授權.
   * 
   * @param ctx Context
   * @param packageName 要檢查的應用程式package name
   * @param validator LicenseValidator
   * @param listener CheckLicenseListener
   */
  void checkLicense(final Context ctx, final String packageName, 
      final LicenseValidator validator, final CheckLicenseListener listener) {
    
    // The result arrives on this worker thread or on the timer thread, never on the caller's
    // thread, so a listener that touches UI has to post back itself.
    new  Thread() {
      // 逾時時間，內部固定10秒
      private static final int TIMEOUT_MS = 10000;
      
      // 防止回傳兩次Response，需要同步
      private boolean responsed; 
      
      // Test-and-set under this thread object's monitor: the first caller gets true and every
      // later caller false, which is how the worker and the timer agree on which of them reports.
      private synchronized boolean responseable() {
        if (responsed) {
          return false;
        }
        responsed = true;
        return true;
      }
      
      /**
       * 確認APP是否是手機商核准.
       * @param inAppPurchaseId String
       */
      private void checkAppManaged(String inAppPurchaseId) {
        // Unsynchronized early exit for when the timer has already reported; the responseable
        // calls below still guard each delivery.
        if (responsed) {
          return;
        }
        
        final Uri uri = checkAppManagedProvderUri(mPackageName);
        final Cursor cursor = ctx.getContentResolver().query(uri, null, null, 
            new String[]{packageName, "3.0.2"}, null);
        int responseCode = 0;
        try {
          if (cursor != null && cursor.moveToFirst()) {
            
            final int columnIdx = 0;
            responseCode = cursor.getInt(columnIdx);
            if (CheckLicenseListener.MARKET_MANAGED == responseCode) {
              final int versionIdx = 1;
              cursor.getInt(versionIdx);
            }
            
          } else {
            if (Logger.DEBUG) {
              Logger.d("No App Managed Cursor.", Client.class);
            }
            if (responseable()) {
              listener.result(CheckLicenseListener.NOT_LICENSED, Client.this, null);
            }
            return;
          }
        } catch (Exception ex) {
          if (Logger.ERROR) {
            Logger.e("Get App Managed Cursor data failure.", ex, Client.class);
          }
          if (responseable()) {
            listener.result(CheckLicenseListener.NOT_LICENSED, Client.this, null);
          }
          return;
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        
        if (Logger.DEBUG) {
          Logger.d("App Managed Resp Code: " + responseCode, Client.class);
        }
        
        // Codes known to the listener are passed through unchanged, so 258 reaches it as
        // ERROR_CONTACTING_SERVER, while any other value, even 0, becomes NOT_LICENSED rather than
        // TIMEOUT.
        switch (responseCode) {
        case CheckLicenseListener.MARKET_MANAGED:
        case CheckLicenseListener.NOT_MARKET_MANAGED:
        case CheckLicenseListener.ERROR_INVALID_PACKAGE_NAME:
        case CheckLicenseListener.ERROR_CONTACTING_SERVER:
        case CheckLicenseListener.ERROR_SERVER_FAILURE:
          if (responseable()) {
            listener.result(responseCode, Client.this, null);
          }
          break;
          
        default:
          if (responseable()) {
            listener.result(CheckLicenseListener.NOT_LICENSED, Client.this, null);
          }
          break;
        }
      }
      
      private void startTimeout() {
        new Thread() {
          public void run() {
            try {
              // If the sleep is interrupted, the trace is printed and the timeout is reported at
              // once, provided no result has gone out yet.
              Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            
            if (responseable()) {
              if (Logger.DEBUG) {
                Logger.d("Time out!!", Client.class);
              }
              listener.result(CheckLicenseListener.TIMEOUT, Client.this, null);
            }
          }
        }.start();
      }
      
      @Override
      public void run() {
        // The timer starts before any provider query, so the ten seconds cover the whole check,
        // including the app-managed fallback.
        startTimeout();
        
        Cursor cursor = null;
        String userId, imei, iccid;
        byte[] signedData, signature;
        int networkOpen;
        try {
          final Uri infoUri = userInfoProvderUri(mPackageName);
          cursor = ctx.getContentResolver().query(
              infoUri, null, null, new String[]{packageName, "3.0.2"}, null);
          // Column 1 is skipped; columns 0, 2, 3 and 4 hold the user id, IMEI, ICCID and the
          // network flag, which is also stored in the shared LicenseChecker.networkOpen.
          if (cursor != null && cursor.moveToFirst()) {
            userId = cursor.getString(0);
            imei = cursor.getString(2);
            iccid = cursor.getString(3);
            networkOpen = cursor.getInt(4);
            LicenseChecker.networkOpen = networkOpen;
            // Closed here so the cursor variable can be reused for the license query; the finally
            // block closes whichever cursor is still open.
            cursor.close();
          } else {
            if (Logger.DEBUG) {
              Logger.d("No userinfo cursor: " + cursor, Client.class);
            }
            checkAppManaged(validator.mInAppPurchaseId);
            return;
          }
          
          final Uri uri = licenseProvderUri(mPackageName);
          cursor = ctx.getContentResolver().query(
              uri, null, null, new String[]{packageName, "3.0.2"}, null);
          // Column 0 is the signed data and column 1 the signature, both read as raw bytes for the
          // validator.
          if (cursor != null && cursor.moveToFirst()) {
            signedData = cursor.getBlob(0);
            signature = cursor.getBlob(1);
            cursor.close();
          } else {
            if (Logger.DEBUG) {
              Logger.d("license cursor: " + cursor, Client.class);
            }
            checkAppManaged(validator.mInAppPurchaseId);
            return;
          }
        } catch (Exception e) {
          if (Logger.ERROR) {
            Logger.e("Get license data from cursor error.", e, Client.class);
          }
          checkAppManaged(validator.mInAppPurchaseId);
          return;
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        
        Logger.d("License Cursor Data: \nuserId:" + userId + "\nimei:" + imei 
            + "\niccid:" + iccid + "\nsignedData:"  + new String(signedData) 
            + "\nsignature:"  + new String(signature) + "\nnetworkopen:" + networkOpen, Client.class);
        // 取得資料，進行驗證
        final SignedData responseData = 
              validator.verify(userId, imei, iccid, signedData, signature, networkOpen);
        if (Logger.DEBUG) {
          Logger.d("ResponseData: " + responseData, Client.class);
        }
        
        // When verify returns null, the outcome is left to the app-managed provider.
        if (null == responseData) {
          checkAppManaged(validator.mInAppPurchaseId);
          return;
        }
        
        // Verified monthly data counts as licensed only through the package that isSmartClient
        // matches; through any other client, the app-managed check decides instead.
        if (responseData.isMonthlyApp()) {
          if (isSmartClient()) {
            if (responseable()) {
              listener.result(CheckLicenseListener.LICENSED, Client.this, responseData);
            }
            return;
          } else {
            checkAppManaged(validator.mInAppPurchaseId);
            return;
          }
        }
        
        // Reached only for verified data that is not a monthly app.
        if (responseable()) {
          listener.result(CheckLicenseListener.LICENSED, Client.this, responseData);
        }
      }
    }.start();   
  }
  
  /**
   * 取得用戶資訊的結果直接回傳.
   * @param ctx Context
   * @param licensePackage String
   * @param listener UserInfoResultListener
   */
  void getUserInfo(final Context ctx, final String licensePackage, final UserInfoResultListener listener) {

    // Uses the same worker-plus-timer scheme as checkLicense, but every outcome goes to response:
    // a timeout, a missing row and a read error all report a null user id and uid, and the
    // listener cannot tell them apart.
    new  Thread() {
      // 逾時時間，內部固定10秒
      
      private static final int TIMEOUT_MS = 10000;
      
      // 防止回傳兩次Response，需要同步
      private boolean responsed; 
      
      private synchronized boolean responseable() {
        if (responsed) {
          return false;
        }
        responsed = true;
        return true;
      }
      
      private void startTimeout() {
        new Thread() {
          public void run() {
            try {
              Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            
            if (responseable()) {
              listener.response(Client.this, null, null);
            }
          }
        }.start();
      }

      @Override
      public void run() {
        startTimeout();
        final Uri uri = userInfoProvderUri(mPackageName);
        Cursor cursor = ctx.getContentResolver().query(
            uri, null, null, new String[]{licensePackage, "3.0.2"}, null);
        String userId = null, userUid = null;
        try {
          if (cursor != null && cursor.moveToFirst()) {
            // Column 0 is the user id and column 1 the uid, the column that checkLicense skips.
            userId = cursor.getString(0);
            userUid = cursor.getString(1);
          }
        } catch (Exception e) {
          if (Logger.ERROR) {
            Logger.e("Get license data from cursor error.", e, Client.class);
          }
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        if (responseable()) {
          listener.response(Client.this, userId, userUid);
        }
      }
      
    }.start();   
  }

  /**
   * Codes 0 to 2 are produced by Client itself; 16, 17 and 257 to 259 are passed through as read
   * from the app-managed provider.
   */
  interface CheckLicenseListener {
    
    /**
     * 逾時
     */
    static final int TIMEOUT = 0;
    
    /**
     * 已授權  
     */
    static final int LICENSED = 1;
    
    /**
     * 未取得授權  
     */
    static final int NOT_LICENSED = 2;
    
    /**
     * 為手機商核准的Application  
     */
    static final int MARKET_MANAGED = 16;
    
    /**
     * 為非手機商核准的Application  
     */
    static final int NOT_MARKET_MANAGED = 17;
    
    /**
     * 無效的套件名稱  
     */
    static final int ERROR_INVALID_PACKAGE_NAME = 257;
    
    /**
     * 聯絡伺服器錯誤  
     */
    static final int ERROR_CONTACTING_SERVER = 258;
    
    /**
     * 伺服器執行異常  
     */
    static final int ERROR_SERVER_FAILURE = 259;

    /**
     * 回傳檢查應用程式授權的結果.
     * @param responseCode int
     * @param client Client
     * @param data SignedData
     */
    void result(int responseCode, Client client, SignedData data);
  }
  
  /**
   * Gets one call per getUserInfo request, with both strings null on timeout or when no user row
   * was read.
   */
  interface UserInfoResultListener {
    
    /**
     * 回傳使用者資訊.
     * @param client Client
     * @param userId 回傳使用者ID
     * @param userUid 回傳使用者UID
     */
    void response(Client client, String userId, String userUid);
  }

}
