/*
 * Builds the list of clients by scanning every installed package together with its declared
 * content providers. It keeps each package that declares all four licensing authorities Client
 * derives from its package name. One package name gets an extra check through
 * SMartClientUtils.isClientInstalled and is dropped, with an error log, if that check fails. The
 * result keeps the order PackageManager returns and may be empty, which AcquireLicenseHelper
 * treats as a reason to download a client.
 */
package net.peltarel.android.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

import net.peltarel.android.licensing.smart.SMartClientUtils;

/**
 * 取得所安裝Client資訊
 */
final class ClientFactory {
  
  /**
   * 取得所安裝的所有Client資訊.
   * @param ctx Context
   * @return Client[] 手機上安裝的所有Client集合
   */
  static Client[] getClients(final Context ctx) {
    final ArrayList<Client> clients = new ArrayList<Client>();
    final PackageManager pm = ctx.getPackageManager();
    // GET_PROVIDERS is required; without it PackageInfo.providers would be null and getClient
    // would reject every package.
    final List<PackageInfo> pis = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
    for (PackageInfo pi : pis) {
      final Client c = getClient(pm, pi);
      if ("net.smart.appstore.client".equals(pi.packageName) 
          && !SMartClientUtils.isClientInstalled(ctx)) {
        Logger.e("SMart Client's signature is invalid!!", ClientFactory.class);
        continue;
      }
      if (null != c) {
        clients.add(c);
      }
    }
    
    Logger.d("所有符合四個Provider的client數目: " + clients.size(), ClientFactory.class);
    return clients.toArray(new Client[clients.size()]);
  }
  
  /**
   * 依照PackageInfo取得Client.
   * 若此PackageInfo沒有安裝應該要有的Provider，則回傳null.
   * @param pm PackageManager
   * @param pi PackageInfo
   * @return Client
   */
  private static Client getClient(final PackageManager pm, final PackageInfo pi) {
    final String packageName = pi.packageName;
    
    final String licenseAuthority = Client.licenseProvderUri(packageName).getAuthority();
    boolean licensePvAble = false;
    final String checkAppManagedAuthority = Client.checkAppManagedProvderUri(packageName).getAuthority();
    boolean appServedPvAble = false;
    final String userInfoAuthority = Client.userInfoProvderUri(packageName).getAuthority();
    boolean userInfoPvAble = false;
    final String userOpenAuthority = Client.userOpenProviderUri(packageName).getAuthority();
    boolean userOpenPvAble = false;
    final ProviderInfo pvs[] = pi.providers;
    if (null != pvs) {
      for (ProviderInfo pv : pvs) {
        final String authority = pv.authority;
        // The else-if chain lets each provider set at most one flag, and a flag once set is not
        // rechecked; the loop stops as soon as all four are found.
        if (!licensePvAble && licenseAuthority.equals(authority)) {
          licensePvAble = true;
        } else if (!appServedPvAble && checkAppManagedAuthority.equals(authority)) {
          appServedPvAble = true;
        } else if (!userInfoPvAble && userInfoAuthority.equals(authority)) {
          userInfoPvAble = true;
        } else if (!userOpenPvAble && userOpenAuthority.equals(authority)) {
          userOpenPvAble = true;
        }
        
        if (licensePvAble && appServedPvAble && userInfoPvAble && userOpenPvAble) {
          break;
        }
      }
      
      // A package declaring only three of the four, for example lacking the useropen authority, is
      // rejected; the subscription authority is not required.
      if (licensePvAble && appServedPvAble && userInfoPvAble && userOpenPvAble) {
        if (Logger.DEBUG) {
          Logger.d("Has client with " + packageName, ClientFactory.class);
        }
        final ApplicationInfo ai = pi.applicationInfo;
        // The Client's label is the application label, which the chooser dialog in
        // AcquireLicenseHelper shows.
        final CharSequence appName = ai.loadLabel(pm);
        return new Client(packageName, appName.toString());
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
}
