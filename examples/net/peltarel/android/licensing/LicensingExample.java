/*
 * The licensing SDK's caller: an activity asks whether it may run, first with no store client
 * installed, then with the store client stand-in, and prints each answer:
 *   mvn test -Dtest=LicensingExample
 */
package net.peltarel.android.licensing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylerex.michelin.Encryptor;
import com.sylerex.michelin.ValidationException;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.peltarel.android.appstore.client.StoreClientProvider;
import net.peltarel.android.licensing.smart.SMartClientUtils;
import net.peltarel.android.licensing.smart.ServerProductPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the activity, the package manager and the record of started intents that
 * the checks go through.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingExample {

    /**
     * The action string passed to every helpAcquire call.
     */
    private static final String BROADCAST = "com.sylerex.livewallpaper.wonderland.free.LICENSED";

    /** The caller's own Encryptor: the text reversed behind a marker. */
    static final Encryptor ENCRYPTOR = new Encryptor() {
        // The text is reversed behind the marker, so "abc" encrypts to "enc:cba".
        public String encrypt(String original) {
            return "enc:" + new StringBuilder(original).reverse();
        }

        public String decrypt(String encrypted) throws ValidationException {
            if (!encrypted.startsWith("enc:"))
                throw new ValidationException("not encrypted here: " + encrypted);
            // substring(4) drops the four-character marker, so "enc:cba" gives "abc".
            return new StringBuilder(encrypted.substring(4)).reverse().toString();
        }
    };

    /**
     * Each callback adds one answer here. poll waits up to 15 s and returns null if none has
     * arrived, which print then shows as null.
     */
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();

    /**
     * The helper from the latest dontAllow. An allow answer leaves the earlier helper in place.
     */
    private AcquireLicenseHelper mHelper;

    private final LicenseCheckerCallback mCallback = new LicenseCheckerCallback() {
        public void allow() {
            mAnswers.add("allow");
        }

        public void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper) {
            mHelper = helper;
            mAnswers.add("dontAllow " + reason + ", " + helper);
        }
    };

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One checker and one callback are reused for every check, so each poll takes the answer
        // to the check just made.
        LicenseChecker checker = new LicenseChecker(activity, ENCRYPTOR);

        checker.checkAccess(mCallback);
        print("checkAccess, no client installed", mAnswers.poll(15, TimeUnit.SECONDS));
        mHelper.helpAcquire(activity, BROADCAST);
        // getNextStartedActivity removes and returns the oldest intent the activity started, or
        // null when there is none.
        print("helpAcquire opens", describe(shadowOf(activity).getNextStartedActivity()));
        print("activity finishing", activity.isFinishing());

        // Installs a client package under StoreClientProvider.PACKAGE_NAME and puts this app's
        // package in sold with 1 before checking a second time.
        StoreClientProvider.install(activity, StoreClientProvider.PACKAGE_NAME, "Store Client Stand-in");
        StoreClientProvider.sold.put(activity.getPackageName(), 1);
        checker.checkAccess(mCallback);
        print("checkAccess, stand-in installed", mAnswers.poll(15, TimeUnit.SECONDS));
        mHelper.helpAcquire(activity, BROADCAST);
        print("helpAcquire starts", describe(shadowOf(activity).getNextStartedActivity()));

        // The same check, made for the product id gem01.
        checker.checkAccess("gem01", mCallback);
        print("checkAccess(gem01)", mAnswers.poll(15, TimeUnit.SECONDS));

        final BlockingQueue<UserInfo[]> users = new LinkedBlockingQueue<UserInfo[]>();
        UserInfo.requestUserInfo(activity, new UserInfo.UserInfoCallback() {
            public void response(UserInfo[] userInfos) {
                users.add(userInfos);
            }
        });
        // Arrays.toString prints "null" when no answer came within the wait.
        print("requestUserInfo", Arrays.toString(users.poll(15, TimeUnit.SECONDS)));

        print("isClientInstalled", SMartClientUtils.isClientInstalled(activity));
        print("getClientAppLabel", SMartClientUtils.getClientAppLabel(activity));
        print("isSdkCancel", SMartClientUtils.isSdkCancel(activity));
        // isSdkCancel is asked before and after this package is added to sdkCancelled, so the two
        // answers can be compared.
        StoreClientProvider.sdkCancelled.add(activity.getPackageName());
        print("isSdkCancel, cancelled in the client", SMartClientUtils.isSdkCancel(activity));

        try {
            // A blank paymentId is expected to throw, and only then is the message printed. If it
            // returns instead, this step prints nothing.
            ServerProductPurchase.requestPayment(activity, "WonderLand", " ", "0123456789abcdef");
        } catch (IllegalArgumentException e) {
            print("requestPayment, blank paymentId", e.getMessage());
        }
        // The return code is printed next to RETURN_NO_CLIENT so the two can be compared.
        print("requestPayment(pay01)", ServerProductPurchase.requestPayment(activity, "WonderLand", "pay01", "0123456789abcdef")
                + " (RETURN_NO_CLIENT is " + ServerProductPurchase.RETURN_NO_CLIENT + ")");

        checker.onDestroy();
        print("onDestroy", "done");
    }

    private static String describe(Intent intent) {
        // toUri(0) flattens the intent's action, component and extras into one string. A null
        // intent stays null.
        return intent == null ? null : intent.toUri(0);
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
