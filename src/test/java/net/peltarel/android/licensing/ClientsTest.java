/*
 * Checks how the licensing SDK finds store clients among installed packages and reads their
 * content providers, using StoreClientProvider to register client packages and supply their
 * answers. requestUserInfo() turns the SDK's asynchronous callback into a blocking call;
 * packageWith() builds packages by hand to test which provider sets count as a client.
 * StoreClientProvider keeps its state in static fields, so setUp() clears the cancelled set and a
 * test that changes userId puts it back.
 */
package net.peltarel.android.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.peltarel.android.appstore.client.StoreClientProvider;
import net.peltarel.android.licensing.smart.SMartClientUtils;
import net.peltarel.android.licensing.smart.ServerProductPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the SDK reads of the installed clients, with the store client stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        // sdkCancelled is static and would otherwise carry over from an earlier test.
        StoreClientProvider.sdkCancelled.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UserInfo[] requestUserInfo() throws InterruptedException {
        // The callback may arrive on another thread; the queue hands its array back, and poll
        // waits up to 15 seconds, giving null if nothing came.
        final BlockingQueue<UserInfo[]> answers = new LinkedBlockingQueue<UserInfo[]>();
        UserInfo.requestUserInfo(mActivity, new UserInfo.UserInfoCallback() {
            public void response(UserInfo[] userInfos) {
                answers.add(userInfos);
            }
        });
        return answers.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void requestUserInfoGivesEachSignedInAccount() throws Exception {
        // With no client installed the callback still comes, with an empty array.
        assertEquals(0, requestUserInfo().length);

        StoreClientProvider.install(mActivity, StoreClientProvider.PACKAGE_NAME, "Store");
        UserInfo[] users = requestUserInfo();
        assertEquals(1, users.length);
        assertEquals(StoreClientProvider.userId, users[0].userId);
        assertEquals(StoreClientProvider.userUid, users[0].userUid);
        assertEquals(StoreClientProvider.PACKAGE_NAME, users[0].clientPackageName);

        // A second client with nobody signed in answers too, and adds no account.
        StoreClientProvider.install(mActivity, "two.client", "Two");
        // Both clients now answer with no rows; userId is restored in finally because the static
        // field is shared by later tests.
        String userId = StoreClientProvider.userId;
        StoreClientProvider.userId = null;
        try {
            assertEquals(0, requestUserInfo().length);
        } finally {
            StoreClientProvider.userId = userId;
        }
    }

    /**
     * Registers nothing with the content resolver, so these packages are judged only by their
     * package info: each kind becomes an authority package.provider.sdk.kind, and every package
     * gets the same hand-made signature.
     */
    private static PackageInfo packageWith(String packageName, String... kinds) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = packageName;
        pi.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        pi.providers = new ProviderInfo[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            pi.providers[i] = new ProviderInfo();
            pi.providers[i].authority = packageName + ".provider.sdk." + kinds[i];
            pi.providers[i].packageName = packageName;
        }
        return pi;
    }

    /** A client exports all four of license, appmanaged, userinfo and useropen. */
    @Test
    public void aClientNeedsItsFourProvidersAndTheOfficialOneItsSignature() {
        // three.only has subscription in place of useropen; the package named CLIENT_PKG_NAME has
        // all four but carries the hand-made signature. Neither is counted.
        shadowOf(mActivity.getPackageManager()).installPackage(packageWith("three.only", "license", "appmanaged", "userinfo", "subscription"));
        shadowOf(mActivity.getPackageManager()).installPackage(packageWith(SMartClientUtils.CLIENT_PKG_NAME, "license", "appmanaged", "userinfo", "useropen"));
        assertEquals(0, ClientFactory.getClients(mActivity).length);

        // The providers are listed in reverse order and still count; the label comes from
        // nonLocalizedLabel, which packageWith set to the package name.
        shadowOf(mActivity.getPackageManager()).installPackage(packageWith("all.four", "useropen", "userinfo", "appmanaged", "license"));
        Client[] clients = ClientFactory.getClients(mActivity);
        assertEquals(1, clients.length);
        assertEquals("all.four", clients[0].mPackageName);
        assertEquals("all.four", clients[0].mLabel);
    }

    @Test
    public void isSdkCancelReadsTheClientsFlagAndTheLabelFallsBackToTheBundle() {
        // install registers the SdkProcess authority only for PACKAGE_NAME; its query answers 1
        // once the asking app's package is in sdkCancelled.
        StoreClientProvider.install(mActivity, StoreClientProvider.PACKAGE_NAME, "Store");
        assertFalse(SMartClientUtils.isSdkCancel(mActivity));
        StoreClientProvider.sdkCancelled.add(mActivity.getPackageName());
        assertTrue(SMartClientUtils.isSdkCancel(mActivity));

        // This installed client is not reported as installed, and the label is not its own "Store"
        // but text the SDK carries.
        assertFalse(SMartClientUtils.isClientInstalled(mActivity));
        assertEquals("Store Client", SMartClientUtils.getClientAppLabel(mActivity));
    }

    @Test
    public void serverProductPurchaseChecksItsIdAndNeedsTheGenuineClient() {
        // A blank id, null and an id with a hyphen are each refused; reaching the throw means one
        // was accepted.
        for (String paymentId : new String[] { " ", null, "pay-01" }) {
            try {
                ServerProductPurchase.requestPayment(mActivity, "WonderLand", paymentId, "0123456789abcdef");
                throw new AssertionError("accepted " + paymentId);
            } catch (IllegalArgumentException expected) {
            }
        }

        // The store client is installed but not reported as the genuine client, so requestPayment
        // gives RETURN_NO_CLIENT and shows no dialog.
        StoreClientProvider.install(mActivity, StoreClientProvider.PACKAGE_NAME, "Store");
        assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
                ServerProductPurchase.requestPayment(mActivity, "WonderLand", "pay01", "0123456789abcdef"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // requestClientAndPayment gives the same code but also asks the user to download the
        // client.
        assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
                ServerProductPurchase.requestClientAndPayment(mActivity, "WonderLand", "pay01", "0123456789abcdef"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Store Client", shadowOf(dialog).getTitle());
        assertEquals("This app needs the store client. Download and install it now?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the started download activity can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://store.example/appserver/storeclient.apk",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }
}
