/*
 * Queues access checks, sends each one to every client returned by ClientFactory, and handles
 * their asynchronous replies on a private background Handler thread. checkAccess wraps each
 * request in a LicenseValidator and drains the queue. Each drained request gets its own
 * ResultListener, which counts the replies still outstanding. The first reply that carries
 * accepted signed data ends the check with allow. Otherwise, once every client has replied, the
 * listener reports dontAllow with the clients that asked for acquisition, or it shows a no-network
 * dialog or reports a missing client. A callback counts as active only while it sits in
 * mChecksInProgress, and onDestroy stops all further handling.
 */
package net.peltarel.android.licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.sylerex.michelin.Encryptor;

import net.peltarel.android.licensing.smart.ResourceFactory;
import net.peltarel.android.licensing.smart.SMartClientUtils;

/**
 * Asks the installed market clients whether or not the user should be
 * allowed to use this application.
 */
public class LicenseChecker {

    /**
     * Algorithm used to rebuild the embedded public key; it must match how that key was encoded or
     * KeyFactory rejects it.
     */
    private static final String KEY_FACTORY_ALGORITHM = "DSA";

    /**
     * Preferences are stored under this class's fully qualified name, so they stay apart from the
     * app's own preference files.
     */
    private static final String PREFS_FILE = LicenseChecker.class.getName();

    /**
     * Built once per instance and passed to every LicenseValidator for signature checks.
     */
    private final PublicKey mPublicKey;

    private final Context mContext;

    private final String mPackageName;

    private final String mAndroidId;

    private final String mVersionCode;

    private final PreferenceObfuscator mPreferences;

    /**
     * Bound to the HandlerThread started in the constructor; all client replies are handled on it
     * one at a time, so ResultListener state is only changed from that thread.
     */
    private final Handler mHandler;

    /**
     * Callbacks whose check is still running; a reply whose callback is not in this set is
     * dropped, which is how finishCheck and onDestroy stop late replies.
     */
    private final Set<LicenseCheckerCallback> mChecksInProgress;

    /**
     * Thread-safe queue that checkAccess fills and runChecks drains.
     */
    private final Queue<LicenseValidator> mPendingChecks;

    /**
     * Returns true when no pass time is stored or the stored one is more than one day old.
     * Example: with a stored time of 1000 ms and now at 86,401,001 ms, now minus a day is 1001,
     * which is greater than 1000, so a check is needed; at 86,401,000 the values are equal and no
     * check is needed.
     */
    private boolean needCheckSubscribe() {
        boolean needCheck = true;
        String subscribeCheckTime = mPreferences.getString("checkSubscribePassTime", null);
        if (subscribeCheckTime != null) {
            long now = System.currentTimeMillis();
            // Throws NumberFormatException if the stored text is not a number;
            // saveCheckSubscribePassTime only writes millisecond counts.
            long lastCheckedTime = Long.parseLong(subscribeCheckTime);
            long oneDay = 86400000; // 86400 * 1000
            needCheck = ((now - oneDay) > lastCheckedTime);
            if (Logger.DEBUG)
                Logger.d("Need Subscribe Check: " + needCheck, LicenseChecker.class);
        }

        return needCheck;
    }

    /**
     * Records the current time as the pass time, so needCheckSubscribe returns false for the next
     * day; commit makes it persistent.
     */
    private void saveCheckSubscribePassTime() {
        long now = System.currentTimeMillis();
        String subscribeCheckTime = now + "";
        mPreferences.putString("checkSubscribePassTime", subscribeCheckTime);
        mPreferences.commit();
    }

    private void broadcastAppUseAllow() {
        Intent intent = new Intent("net.peltarel.android.licensing.ACTION.APP_USE_ALLOLW");
        intent.putExtra("package_name", mPackageName);
        mContext.sendBroadcast(intent);
    }

    /**
     * Logs the app open with the client whose reply was accepted; mVersionCode must parse as an
     * integer.
     */
    private void sendUserOpenLog(Client client) {
        client.sendUserOpenAppLog(mContext, mPackageName, Integer.valueOf(mVersionCode));
    }

    /**
     * Collects the replies from all clients for one queued check; runChecks creates one instance
     * per check.
     */
    private class ResultListener implements Client.CheckLicenseListener {

        /**
         * Client of the most recent reply; when finishCheck runs after an accepted reply, this is
         * the client that sent it.
         */
        private Client currentClient;

        private final LicenseCheckerCallback mCallback;

        /**
         * Clients whose reply asked for the user to acquire a license; they are handed to
         * AcquireLicenseHelper when no reply is accepted.
         */
        private final ArrayList<Client> mAppManagedClients;

        /**
         * Number of replies still awaited; handleResponse counts it down to zero.
         */
        private int mCheckClientSize;

        private final String mInAppPurchaseId;

        /**
         * Set only from an accepted reply; a non-null value makes finishCheck allow access.
         */
        private SignedData mSignedData;

        public ResultListener(LicenseCheckerCallback callback, int clientSize, String inAppPurchaseId) {
            mCallback = callback;
            mCheckClientSize = clientSize;
            mInAppPurchaseId = inAppPurchaseId;
            mAppManagedClients = new ArrayList<Client>();
        }

        /**
         * Handle all the finish check behavior.
         */
        private synchronized void finishCheck() {
            // Removing the callback first makes result ignore any replies that are still arriving
            // for this check.
            mChecksInProgress.remove(mCallback);
            if (mSignedData != null) {
                broadcastAppUseAllow();
                sendUserOpenLog(currentClient);
                Logger.d("sdkCancel=false", getClass());
                // The shared static flag is reset on every allowed check.
                sdkCancel = false;
                mCallback.allow();
            } else {
                // The list is copied into an array under its lock, so later additions do not
                // change what the helper receives.
                Client[] clients = null;
                synchronized (mAppManagedClients) {
                    int clientSize = mAppManagedClients.size();
                    if (clientSize > 0)
                        clients = mAppManagedClients.toArray(new Client[clientSize]);
                }
                if (clients != null && clients.length > 0) {
                    AcquireLicenseHelper ald = new AcquireLicenseHelper(clients, mInAppPurchaseId);
                    mCallback.dontAllow(LicenseCheckerCallback.DontAllowReason.NO_LICENSE, ald);
                } else {
                    // When networkOpen is 0, only a no-network dialog is shown and the callback
                    // gets no answer; any other value reports a missing market client. The field
                    // starts at -1 and this class never assigns it.
                    if (networkOpen == 0) {

                        // Texts come from ResourceFactory's bundle; the close button has no
                        // listener, so it only dismisses the dialog.
                        AlertDialog.Builder bdr = new AlertDialog.Builder(mContext);
                        ResourceBundle rb = ResourceFactory.getResourceBundle();
                        bdr.setTitle(rb.getString("S_Club_Message"));
                        bdr.setMessage(rb.getString("DIALOG_NO_NETWORK"));
                        bdr.setPositiveButton(rb.getString("FET_BT_CLOSE"), null);
                        bdr.show();

                    } else {
                        AcquireLicenseHelper ald = new AcquireLicenseHelper(null, mInAppPurchaseId);
                        mCallback.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT, ald);

                    }
                }

            }
        }

        /**
         * Handler response result.
         */
        @Override
        public void result(final int responseCode, final Client client, final SignedData respData) {
            // Replies may arrive on any thread; posting them to the single handler thread keeps
            // counting and finishing in order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Logger.INFO)
                        Logger.i("Client[" + client.mPackageName + "] resp code: " + responseCode, ResultListener.class);

                    // Replies for a check that already finished or was destroyed are skipped here.
                    if (mChecksInProgress.contains(mCallback)) {
                        handleResponse(responseCode, client, respData);
                    }
                }
            });
        }

        /**
         * Implements logic of handling check license response. This method will
         * invoke for each Client executed. A verified license finishes the check
         * at once. Every other response reduces the count of Clients by 1; when
         * it reaches 0, the last one finished and the final procedure runs.
         * 
         * @param responseCode
         *            response result code
         * @param client
         *            Client object
         * @param signedData
         *            response content using to verify and maintain data
         */
        private void handleResponse(int responseCode, Client client, SignedData signedData) {
            currentClient = client;
            if (client == null)
                throw new NullPointerException("Client cant be null at check license response.");

            // Code 1 with no subscription requirement, or with a passing subscription check,
            // finishes at once and skips the countdown. Code 16 adds the client to the acquisition
            // list. Every other code, and code 1 that fails the subscription check, falls through
            // to the countdown below.
            switch (responseCode) {
            case 1:
                if (signedData == null)
                    throw new NullPointerException("SignedData cant be null when response code is LICENSED.");

                // For monthly apps the client is asked about the subscription at most once a day;
                // within a day of the last pass, the signed data is accepted directly. A failed
                // subscription check puts the client on the acquisition list.
                if (signedData.isMonthlyApp() && needCheckSubscribe()) {
                    if (client.isSubscribe(mContext, mPackageName)) {
                        saveCheckSubscribePassTime();
                        mSignedData = signedData;
                        finishCheck();
                        return;
                    }
                    mAppManagedClients.add(client);
                    break;
                }
                mSignedData = signedData;
                finishCheck();
                return;

            case 16:
                mAppManagedClients.add(client);
                break;

            default:
                break;
            }
            // Example: with three clients replying 16, 0 and 16, the count goes from 3 to 2 to 1
            // to 0, and the last reply calls finishCheck with two clients for acquisition.
            if (--mCheckClientSize == 0) {
                finishCheck();
            }
        }
    }

    /**
     * Sole constructor.
     * 
     * @param context
     *            The context for the current application
     * @param obfuscator
     *            An obfuscator to be used with
     *            {@link net.peltarel.android.licensing.PreferenceObfuscator} (used to
     *            store some settings in
     *            {@link android.content.SharedPreferences}).
     */
    public LicenseChecker(Context context, Encryptor obfuscator) {
        mContext = context;
        mPublicKey = generatePublicKey();
        mChecksInProgress = new HashSet<LicenseCheckerCallback>();
        mPendingChecks = new ConcurrentLinkedQueue<LicenseValidator>();
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        // The Android ID goes into every validator, and it must equal the one in the signed data
        // whenever that field is present.
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mPackageName = mContext.getPackageName();
        mVersionCode = getVersionCode(context, mPackageName);
        // Each instance starts its own handler thread; onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Generates a PublicKey instance from the embedded Base64-encoded
     * public key.
     * 
     * @throws IllegalArgumentException
     *             if the encoded public key is invalid
     */
    private static PublicKey generatePublicKey() {
        // A bad key string is reported as IllegalArgumentException and a missing algorithm as
        // RuntimeException, so construction fails in either case.
        try {
            String encodedPublicKey = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzBhF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJCgPDUzOocHy/IGgc=";
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Base64DecoderException e) {
            if (Logger.ERROR)
                Logger.e("Could not decode from Base64.", e, LicenseChecker.class);
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            if (Logger.ERROR)
                Logger.e("Invalid key specification.", e, LicenseChecker.class);
            throw new IllegalArgumentException(e);
        }
    }

    /**
    * Checks if the user should have access to the app.
    * 
    * @param callback
    *            your implementaion of {@link net.peltarel.android.licensing.LicenseCheckerCallback}
    *            that receives the Client's decision on whether your
    *            application is licensed
    * @see LicenseCheckerCallback
    */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Passes no in-app purchase id, so only the app license itself is checked.
        checkAccess(null, callback);
    }

    /**
     * Checks if the user should have access to the app, or to the given
     * in-app purchase. Nothing is checked when the app has to be closed to
     * update. Remember to tear down all the threads on {@link #onDestroy()}.
     * 
     * @param inAppPurchaseId
     *            identity of the in-app purchase to check, or null
     * @param callback
     *            receives the decision
     */
    public synchronized void checkAccess(String inAppPurchaseId, LicenseCheckerCallback callback) {
        // When this returns true, no validator is queued and nothing is checked here.
        if (SMartClientUtils.isNeedCloseAppToUpdate(mContext, callback))
            return;

        // The validator carries both the verification data and the caller's callback through the
        // queue.
        LicenseValidator lv = new LicenseValidator(mPublicKey, mAndroidId, mPackageName, mVersionCode, inAppPurchaseId, callback);
        mPendingChecks.offer(lv);
        runChecks();
    }

    /**
     * Drains every queued check and looks up the clients again for each one. With no clients,
     * dontAllow is reported at once and the helper gets no client list. Otherwise the callback is
     * marked in progress before any client is asked, so replies that come back quickly are not
     * dropped.
     */
    private void runChecks() {
        for (;;) {
            LicenseValidator lv = mPendingChecks.poll();
            if (lv == null)
                break;
            final Client[] clients = ClientFactory.getClients(mContext);
            final LicenseCheckerCallback lcc = lv.mLicenseCheckerCallback;
            final String inAppPurchaseId = lv.mInAppPurchaseId;

            if (clients.length < 1) {
                // Notify the callback since there's nothing to connect to.
                AcquireLicenseHelper ald = new AcquireLicenseHelper(null, inAppPurchaseId);
                lcc.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT, ald);
            } else {
                mChecksInProgress.add(lcc);
                // The listener expects exactly clients.length replies; if a client never replies,
                // the check stays open.
                ResultListener rl = new ResultListener(lcc, clients.length, inAppPurchaseId);
                for (Client client : clients) {
                    if (Logger.INFO)
                        Logger.i("Check license with client[" + client.mPackageName + "]", LicenseChecker.class);
                    client.checkLicense(mContext, mPackageName, lv, rl);
                }
            }
        }
    }

    /**
     * Inform the library that it is time to tear down and clean up. After you
     * call this method, don't use {@link #checkAccess}.
     */
    public synchronized void onDestroy() {
        // Quitting the looper stops posted replies from running, and clearing the set makes result
        // ignore any that do arrive.
        mHandler.getLooper().quit();
        mChecksInProgress.clear();
        mPendingChecks.clear();
    }

    /**
     * Returns the version code as text, or an empty string if the package is not found.
     */
    static String getVersionCode(Context context, String packageName) {
        String versionCode;
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.ERROR)
                Logger.e("Package not found. could not get version code.", e, LicenseChecker.class);
            versionCode = "";
        }
        return versionCode;
    }

    /**
     * Read by finishCheck, where 0 selects the no-network dialog.
     */
    public static int networkOpen = -1;

    /**
     * Set to false when a check allows access; this class never sets it to true.
     */
    public static boolean sdkCancel = false;
}
