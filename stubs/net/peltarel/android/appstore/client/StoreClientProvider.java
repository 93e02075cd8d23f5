/*
 * Stand-in for a store client app, the outside program that the licensing SDK asks whether this
 * app may run; the real one can't be had here. It is one ContentProvider that answers every
 * provider the SDK reads from its own state: a signed-in account, the apps it sells, the apps
 * whose licensing was cancelled, and the app-open log. It holds no license for any app and no
 * subscription, so it always answers unpaid. install() does the host's part: Robolectric's
 * package manager lists the client with its providers, and the content resolver reaches them.
 */
package net.peltarel.android.appstore.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

public class StoreClientProvider extends ContentProvider {

    public static final String PACKAGE_NAME = "net.peltarel.android.appstore.client";

    /** Answers SMartClientUtils.isSdkCancel. */
    public static final String SDK_PROCESS_AUTHORITY = PACKAGE_NAME + ".provider.SdkProcess";

    private static final String[] SDK_PROVIDERS = { "license", "appmanaged", "userinfo", "useropen", "subscription" };

    private static final int MARKET_MANAGED = 16, NOT_MARKET_MANAGED = 17;

    /** The signed-in account; a null userId means nobody is signed in. */
    public static String userId = "store-user", userUid = "1001", imei = "358240051111110",
            iccid = "8988600000000000001";

    /** 1 while the client reaches its server, 0 without a network. */
    public static int networkOpen = 1;

    /** The apps it sells, each with its version code. */
    public static final Map<String, Integer> sold = new HashMap<String, Integer>();

    /** The apps whose licensing the user cancelled in the client. */
    public static final Set<String> sdkCancelled = new HashSet<String>();

    /** Each app open that an app reported. */
    public static final List<ContentValues> userOpens = new ArrayList<ContentValues>();

    public static void install(Context ctx, String packageName, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.providers = new ProviderInfo[SDK_PROVIDERS.length];
        for (int i = 0; i < SDK_PROVIDERS.length; i++) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = packageName + ".provider.sdk." + SDK_PROVIDERS[i];
            provider.packageName = packageName;
            provider.name = StoreClientProvider.class.getName();
            pi.providers[i] = provider;
            Robolectric.setupContentProvider(StoreClientProvider.class, provider.authority);
        }
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        if (PACKAGE_NAME.equals(packageName)) {
            Robolectric.setupContentProvider(StoreClientProvider.class, SDK_PROCESS_AUTHORITY);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The SDK passes the asking app's package name as the first selection argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String authority = uri.getAuthority();
        String app = selectionArgs[0];
        MatrixCursor cursor;
        if (authority.endsWith(".userinfo")) {
            cursor = new MatrixCursor(new String[] { "userId", "userUid", "IMEI", "ICCID", "networkOpen" });
            if (userId != null) {
                cursor.addRow(new Object[] { userId, userUid, imei, iccid, networkOpen });
            }
        } else if (authority.endsWith(".license")) {
            cursor = new MatrixCursor(new String[] { "signedData", "signature" });
        } else if (authority.endsWith(".appmanaged")) {
            cursor = new MatrixCursor(new String[] { "code", "version" });
            Integer version = sold.get(app);
            cursor.addRow(version == null ? new Object[] { NOT_MARKET_MANAGED, 0 } : new Object[] { MARKET_MANAGED, version });
        } else if (authority.endsWith(".subscription")) {
            cursor = new MatrixCursor(new String[] { "code" });
            cursor.addRow(new Object[] { NOT_MARKET_MANAGED });
        } else if (authority.equals(SDK_PROCESS_AUTHORITY)) {
            cursor = new MatrixCursor(new String[] { "sdk_cancel" });
            cursor.addRow(new Object[] { sdkCancelled.contains(app) ? 1 : 0 });
        } else {
            return null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.getAuthority().endsWith(".useropen")) {
            return null;
        }
        userOpens.add(new ContentValues(values));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
