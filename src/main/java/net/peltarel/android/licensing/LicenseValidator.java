/*
 * Holds the identity of the device and app for one check, and verifies a client's signed reply
 * against it. verify first checks the DSA signature with the public key. It then parses the reply
 * into SignedData and compares the Android ID, package name, user ID, IMEI, ICCID and the start
 * and end days. For a check with an in-app purchase id, at least one matching in-app license entry
 * is also required. Any failure yields null, so a null result means the reply is not accepted.
 * LicenseChecker queues instances and reads the id and callback fields directly.
 */
package net.peltarel.android.licensing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

final class LicenseValidator {

    /**
     * Must match the key algorithm LicenseChecker uses to build mPublicKey.
     */
    private static final String SIGNATURE_ALGORITHM = "DSA";

    private final PublicKey mPublicKey;

    private final String mAndroidId;

    private final String mPackageName;

    private final String mVersionCode;

    /**
     * Null for a plain app check; in-app license entries are then not examined.
     */
    final String mInAppPurchaseId;

    final LicenseCheckerCallback mLicenseCheckerCallback;

    LicenseValidator(PublicKey publicKey, String androidId, String packageName, String versionCode, String inAppPurchaseId,
            LicenseCheckerCallback lcc) {
        mPublicKey = publicKey;
        mAndroidId = androidId;
        mPackageName = packageName;
        mVersionCode = versionCode;
        mInAppPurchaseId = inAppPurchaseId;
        mLicenseCheckerCallback = lcc;
    }

    /**
     * Verify the response information
     * 
     * @param response
     *            the signed response content
     * @param signature
     *            the signature using to verify
     * @return SignedData response content, if is null, verify not success
     */
    public SignedData verify(String userId, String imei, String iccid, byte[] response, byte[] signature, int networkOpen) {
        // Result stays null unless every check passes, and each failing branch sets it back to
        // null.
        SignedData data = null;
        if (!verifySignature(signature, response)) {
            Logger.d("verifySignature fail", getClass());
        } else {
            try {
                data = SignedData.parse(response);
                if (Logger.DEBUG)
                    Logger.d("ResponseData: " + data.toString(), LicenseValidator.class);
            } catch (Exception e) {
                if (Logger.ERROR)
                    Logger.e("Could not parse response.", e, LicenseValidator.class);
                return null;
            }

            // A missing Android ID in the data matches any device; a present one must equal this
            // device's.
            if (data.androidId == null || data.androidId.equals(mAndroidId)) {
                // The package name is required and must match. Next, when the data is licensed by
                // user and networkOpen is 1, both user IDs must be present and equal ignoring
                // case; for any other networkOpen value the user ID is not compared.
                if (data.packageName == null || !data.packageName.equals(mPackageName)) {
                    if (Logger.DEBUG)
                        Logger.d("Package name doesn't match.", LicenseValidator.class);
                    data = null;
                } else if (data.licensedByUser && networkOpen == 1 && (data.userId == null || userId == null || !userId.equalsIgnoreCase(data.userId))) {
                    Logger.d("User ID don't match.", LicenseValidator.class);
                    data = null;
                } else {
                	// A missing IMEI or ICCID becomes the text 0, so it only matches data that
                	// also carries 0; these replaced values are also passed on to the in-app
                	// checks.
                	if (imei==null)
                		imei="0";
                	if (iccid==null)
                		iccid="0";
                                	
                    if (data.licensedByIMEI && !imei.equals(data.imei)) {
                        if (Logger.DEBUG)
                            Logger.d("IMEI don't match.", LicenseValidator.class);
                        data = null;
                    } else if (data.licensedByIMSI && !iccid.equals(data.iccid)) {
                        if (Logger.DEBUG)
                            Logger.d("ICCID don't match.", LicenseValidator.class);
                        data = null;
                    } else {

                    	// Days are compared as yyyy-MM-dd strings, which sort in date order; the
                    	// data's time zone is used, with Asia/Taipei when none is given. Example:
                    	// a start day one day after today's string compares greater, so the reply
                    	// is rejected until that day.
                    	if (data.durationStart != null) {
                        	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        	TimeZone tz = data.timezone;
                        	if (tz == null) tz = TimeZone.getTimeZone("Asia/Taipei");
                        	df.setTimeZone(tz);
                        	String local = df.format(new Date());

                        	if (data.durationStart.compareTo(local) > 0) {
                        		return null;
                        	}
                    	}                    	

                    	// The end day itself is still valid; only an end string earlier than
                    	// today's rejects the reply.
                    	if (data.durationEnd != null) {
                        	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        	TimeZone tz = data.timezone;
                        	if (tz == null) tz = TimeZone.getTimeZone("Asia/Taipei");
                        	df.setTimeZone(tz);
                        	String local = df.format(new Date());

                        	if (data.durationEnd.compareTo(local) < 0) {
                        		return null;
                        	}
                    	}
                    	
                    	
                        // Runs last, after all device checks, and receives the replaced IMEI and
                        // ICCID values.
                        boolean verifyInAppPurchase = verifyInAppPurchaseLicenses(data, userId, imei, iccid, networkOpen);
                        Logger.d("verifyInAppPurchase " + (verifyInAppPurchase?"success":"fail"), getClass());
                        if (!verifyInAppPurchase) {
                            data = null;
                        }
                    }
                }
            } else {
                if (Logger.DEBUG)
                    Logger.d("AndroidId doesn't match.", LicenseValidator.class);
                data = null;
            }
        }

        return data;
    }

    /**
     * @return boolean return true if the signature by signed data is correct.
     */
    private boolean verifySignature(byte[] signature, byte[] signedData) {
        // A null signature or null data gives false without trying to verify; an invalid key or a
        // malformed signature also gives false, while a missing algorithm throws.
        boolean verified = false;

        if (signature != null && signedData != null) {
            try {
                Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
                verifier.initVerify(mPublicKey);
                verifier.update(signedData);

                if (!verifier.verify(signature)) {
                    Logger.e("Signature verification failed.", Client.class);
                } else {
                    verified = true;
                }

            } catch (NoSuchAlgorithmException e) {
                Logger.e("NoSuchAlgorithmException", Client.class);
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                Logger.e("InvalidKeyException", Client.class);
            } catch (SignatureException e) {
                Logger.e("SignatureException", e, Client.class);
            }
        }

        return verified;
    }

    /**
     * 檢查 inAppPurchase 的資訊
     */
    private boolean verifyInAppPurchaseLicenses(SignedData data, String userId, String imei, String iccid, int networkOpen) {
        // Without an in-app purchase id, every reply passes this step. With one, an absent or
        // empty license list fails, and any single matching entry passes.
        if (mInAppPurchaseId == null) {
            return true;
        }
        List<SignedData.AppSelfPurchaseLicense> aspLicenses = data.aspLicenses;
        if (aspLicenses == null || aspLicenses.size() == 0) {
            return false;
        }
        for (SignedData.AppSelfPurchaseLicense aspl : aspLicenses) {
            if (verifyInAppPurchaseLicense(data, aspl, userId, imei, iccid, networkOpen)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyInAppPurchaseLicense(SignedData data, SignedData.AppSelfPurchaseLicense aspl, String userId, String imei, String iccid,
            int networkOpen) {
        boolean result = false;
        Logger.d("verifyInAppPurchaseLicense...", getClass());
        Logger.d("aspl.verifyByUserId=" + aspl.verifyByUserId, getClass());
        Logger.d("aspl.verifyByIMEI=" + aspl.verifyByIMEI, getClass());
        Logger.d("aspl.verifyByICCID=" + aspl.verifyByICCID, getClass());
        Logger.d("aspl.verifyByVersion=" + aspl.verifyByVersion, getClass());
        Logger.d("aspl.verifyByExp=" + aspl.verifyByExp, getClass());
        // Entries for another identity give false. For a matching entry, the user ID rule applies
        // only when networkOpen is 1. Then IMEI, ICCID, version code and expiry are tried in that
        // order, and the first enabled check that fails gives false.
        if (mInAppPurchaseId.equals(aspl.identity)) {
            if (networkOpen == 1) {
                Logger.d("verifyByUserId...", getClass());
                if (aspl.verifyByUserId && (data.userId == null || userId == null || !userId.equalsIgnoreCase(data.userId))) {
                    Logger.d("verifyByUserId Fail", getClass());
                    return result;
                }
            }
            if (aspl.verifyByIMEI && !imei.equals(data.imei)) {
                Logger.d("verifyByIMEI Fail", getClass());
            } else if (aspl.verifyByICCID && !iccid.equals(data.iccid)) {
                Logger.d("verifyByICCID Fail", getClass());
            } else if (aspl.verifyByVersion && (!mVersionCode.equals(data.versionCode))) {
                Logger.d("verifyByVersion Fail", getClass());
            } else if (aspl.verifyByExp) {
                // An expiry check needs both exp and timezone, and the entry passes if either is
                // missing. Otherwise exp must be today or later in that time zone.
                if (aspl.exp != null && aspl.timezone != null) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    df.setTimeZone(aspl.timezone);
                    String local = df.format(new Date());
                    if (aspl.exp.compareTo(local) >= 0) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }
}
