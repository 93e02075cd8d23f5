/*
 * Runs LicenseChecker.checkAccess against store clients registered through StoreClientProvider,
 * checking which DontAllowReason it reports and what the AcquireLicenseHelper then does with the
 * activity. The callback records each answer in a blocking queue because the check answers off the
 * test thread; answer() waits for it and checks the reason. The provider's static state and
 * LicenseChecker.sdkCancel are reset before each test, and the checker is destroyed after it.
 * Nested provider subclasses replace single authorities of an installed client, making it refuse
 * to sell the app or return license data signed by an unknown key.
 */
package net.peltarel.android.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.peltarel.android.appstore.client.StoreClientProvider;
import net.peltarel.android.licensing.LicenseCheckerCallback.DontAllowReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    /**
     * Each entry is either { "allow" } or { reason, helper }, in the order the callback was
     * called.
     */
    private final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<Object[]>();

    private final LicenseCheckerCallback mCallback = new LicenseCheckerCallback() {
        public void allow() {
            mAnswers.add(new Object[] { "allow" });
        }

        public void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper) {
            mAnswers.add(new Object[] { reason, helper });
        }
    };

    private Activity mActivity;
    private LicenseChecker mChecker;

    @Before
    public void setUp() {
        // These are static, so each test starts with no app sold, a reachable network and no
        // pending cancel flag.
        StoreClientProvider.sold.clear();
        StoreClientProvider.networkOpen = 1;
        LicenseChecker.sdkCancel = false;
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mChecker = new LicenseChecker(mActivity, LicensingExample.ENCRYPTOR);
    }

    @After
    public void tearDown() {
        // Lets the checker release what it holds, so later tests do not inherit it.
        mChecker.onDestroy();
    }

    private AcquireLicenseHelper answer(DontAllowReason expected) throws InterruptedException {
        // Waits up to 15 seconds for one answer; the helper is the second element of a dontAllow
        // answer.
        Object[] answer = mAnswers.poll(15, TimeUnit.SECONDS);
        assertEquals(expected, answer[0]);
        return (AcquireLicenseHelper) answer[1];
    }

    private void installSelling(String packageName, String label) {
        StoreClientProvider.install(mActivity, packageName, label);
        // Marks this app as sold at version 1, so the appmanaged query answers market-managed; the
        // license query still returns no rows.
        StoreClientProvider.sold.put(mActivity.getPackageName(), 1);
    }

    @Test
    public void withNoClientTheHelperDownloadsOneAndFinishes() throws Exception {
        // No client is installed, so the reason is MISSING_MARKET_CLIENT and the helper opens a
        // download page.
        mChecker.checkAccess(mCallback);
        answer(DontAllowReason.MISSING_MARKET_CLIENT).helpAcquire(mActivity, "licensed");

        Intent download = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The link carries this app's package and two version numbers; the activity finishes after
        // starting it.
        assertEquals("http://www.licensing.example/ckserver/download_client?pkg=com.sylerex.livewallpaper.wonderland.free&appv=1&aver=35",
                download.getDataString());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void anAppTheClientSellsIsAcquiredThroughIt() throws Exception {
        installSelling(StoreClientProvider.PACKAGE_NAME, "Store");
        // The in-app purchase id given here is passed on in the licensing intent.
        mChecker.checkAccess("gem01", mCallback);
        AcquireLicenseHelper helper = answer(DontAllowReason.NO_LICENSE);
        // The app is sold but the client holds no license, so the reason is NO_LICENSE and the
        // helper offers that client.
        assertEquals(StoreClientProvider.PACKAGE_NAME, helper.getClients()[0].mPackageName);

        helper.helpAcquire(mActivity, "licensed");
        Intent licensing = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(StoreClientProvider.PACKAGE_NAME + ".ACTION.LICENSING", licensing.getAction());
        assertEquals(mActivity.getPackageName(), licensing.getStringExtra("package_name"));
        assertEquals("3.0.2", licensing.getStringExtra("sdk_version"));
        assertEquals("licensed", licensing.getStringExtra("licensed_broadcast"));
        assertEquals("gem01", licensing.getStringExtra("in_app_purchase_id"));
        // Starting the client sets the static sdkCancel flag.
        assertTrue(LicenseChecker.sdkCancel);

        // The flag stops the next attempt once, and is cleared by it.
        helper.helpAcquire(mActivity, "licensed");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(!LicenseChecker.sdkCancel);
    }

    /** A client that answers like the stand-in but does not sell the app. */
    public static class NotSelling extends StoreClientProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // 17 is the code the provider gives for an app it does not sell; every other authority
            // falls through to the usual answers.
            MatrixCursor cursor = new MatrixCursor(new String[] { "code", "version" });
            cursor.addRow(new Object[] { 17, 0 });
            return uri.getAuthority().endsWith(".appmanaged") ? cursor : super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void theCheckEndsOnceEveryClientAnsweredAndOffersTheSellingOnes() throws Exception {
        installSelling("one.client", "One");
        installSelling("two.client", "Two");
        installSelling("three.client", "Three");
        // Registered after install, so two.client's appmanaged authority now answers as not
        // selling while its other providers stay as installed.
        Robolectric.setupContentProvider(NotSelling.class, "two.client.provider.sdk.appmanaged");

        mChecker.checkAccess(mCallback);
        AcquireLicenseHelper helper = answer(DontAllowReason.NO_LICENSE);
        // The check waited for all three clients and offers only the two that sell the app.
        assertEquals(2, helper.getClients().length);

        // With a null broadcast and two clients, a dialog lists their labels to choose from.
        helper.helpAcquire(mActivity, null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        String first = (String) choice.getListView().getAdapter().getItem(0);
        // The order of One and Three is not fixed, but clicking item 0 starts the first client of
        // getClients(), so the list follows that order.
        assertTrue(first, first.equals("One") || first.equals("Three"));
        shadowOf(choice).clickOnItem(0);
        assertEquals(helper.getClients()[0].mPackageName + ".ACTION.LICENSING",
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    /** A client holding license data for the app that another key signed. */
    public static class ForgedLicense extends StoreClientProvider {
        /**
         * Set by the test before the check runs; each query on the license authority returns them
         * as its single row.
         */
        static byte[] data, signature;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "signedData", "signature" });
            cursor.addRow(new Object[] { data, signature });
            return uri.getAuthority().endsWith(".license") ? cursor : super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void licenseDataThatDoesNotVerifyIsRefused() throws Exception {
        // A fresh DSA key pair, so the signature matches no key the SDK holds even though the data
        // names this app.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        ForgedLicense.data = ("<license><appPackageId>" + mActivity.getPackageName() + "</appPackageId></license>").getBytes("UTF-8");
        Signature signer = Signature.getInstance("DSA");
        signer.initSign(otherKey);
        signer.update(ForgedLicense.data);
        ForgedLicense.signature = signer.sign();
        installSelling(StoreClientProvider.PACKAGE_NAME, "Store");
        Robolectric.setupContentProvider(ForgedLicense.class, StoreClientProvider.PACKAGE_NAME + ".provider.sdk.license");

        mChecker.checkAccess(mCallback);
        // Data that fails to verify is treated like missing data: NO_LICENSE, still offering the
        // one client.
        assertEquals(1, answer(DontAllowReason.NO_LICENSE).getClients().length);
    }

    @Test
    public void withoutNetworkAClientThatDoesNotSellShowsTheNoNetworkDialog() throws Exception {
        StoreClientProvider.install(mActivity, StoreClientProvider.PACKAGE_NAME, "Store");
        // The client does not sell this app and reports no network.
        StoreClientProvider.networkOpen = 0;
        mChecker.checkAccess(mCallback);

        long end = System.currentTimeMillis() + 15000;
        // The dialog appears asynchronously, so the test polls for up to 15 seconds, then idles
        // the main looper to run what was posted.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network connection. Please connect to the network and try again.", shadowOf(dialog).getMessage());
        // No allow or dontAllow answer comes in this case.
        assertTrue(mAnswers.isEmpty());
    }
}
