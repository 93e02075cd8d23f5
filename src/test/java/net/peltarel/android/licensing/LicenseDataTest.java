package net.peltarel.android.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseDataTest {

    @Test
    public void parseReadsTheLicenseAndItsInAppEntries() throws Exception {
        String xml = "<response><license>"
                + "<appPackageId>com.example.app</appPackageId><VERSION>7</VERSION><priceType>2</priceType>"
                + "<userId>user01</userId><imei>3582</imei><IMSI>8988</IMSI><androidId>a1b2</androidId>"
                + "<licensedByIMEI>true</licensedByIMEI><licensedByIMSI>yes</licensedByIMSI><licensedByUser> true </licensedByUser>"
                + "<durationStart>2026-3-5</durationStart><durationEnd>2026-13-01</durationEnd><tz>Europe/Paris</tz>"
                + "<appSelfPurchase><identify>gem01</identify><verifyByIMEI>1</verifyByIMEI><verifyByICCID>0</verifyByICCID>"
                + "<verifyByExp>1</verifyByExp><exp>2027-1-9</exp><timezone>Asia/Tokyo</timezone></appSelfPurchase>"
                + "<appSelfPurchase><identify>gem02</identify><verifyByUserID>1</verifyByUserID><verifyByVersion>1</verifyByVersion></appSelfPurchase>"
                + "</license></response>";
        // The license element sits inside a response element; the IMSI tag fills iccid, and
        // priceType 2 marks a monthly app.
        SignedData data = SignedData.parse(xml.getBytes("UTF-8"));

        assertEquals("com.example.app", data.packageName);
        assertEquals("7", data.versionCode);
        assertTrue(data.isMonthlyApp());
        assertEquals("user01", data.userId);
        assertEquals("3582", data.imei);
        assertEquals("8988", data.iccid);
        assertEquals("a1b2", data.androidId);
        // Only the text true counts, with surrounding spaces trimmed; "yes" reads as false.
        assertTrue(data.licensedByIMEI);
        assertFalse(data.licensedByIMSI);
        assertTrue(data.licensedByUser);
        // Dates are padded to a two-digit month and day, and a month past 12 rolls into January of
        // the following year.
        assertEquals("2026-03-05", data.durationStart);
        assertEquals("2027-01-01", data.durationEnd);
        // The tz text becomes a TimeZone object.
        assertEquals(TimeZone.getTimeZone("Europe/Paris"), data.timezone);

        // Each appSelfPurchase becomes one entry in document order; a flag is true for 1 and false
        // for 0 or when absent, and a missing exp is null.
        assertEquals(2, data.aspLicenses.size());
        SignedData.AppSelfPurchaseLicense gem01 = data.aspLicenses.get(0);
        assertEquals("gem01", gem01.identity);
        assertTrue(gem01.verifyByIMEI && gem01.verifyByExp);
        assertFalse(gem01.verifyByICCID || gem01.verifyByUserId || gem01.verifyByVersion);
        assertEquals("2027-01-09", gem01.exp);
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), gem01.timezone);
        SignedData.AppSelfPurchaseLicense gem02 = data.aspLicenses.get(1);
        assertTrue(gem02.verifyByUserId && gem02.verifyByVersion);
        assertNull(gem02.exp);
    }

    @Test
    public void parseGivesNullForMalformedOrMissingLicenses() throws Exception {
        // An unclosed tag and a document without a license element both give null; an empty
        // license element parses to defaults and is not monthly.
        assertNull(SignedData.parse("<license><appPackageId>a</license>".getBytes("UTF-8")));
        assertNull(SignedData.parse("<response><appPackageId>a</appPackageId></response>".getBytes("UTF-8")));
        assertFalse(SignedData.parse("<license/>".getBytes("UTF-8")).isMonthlyApp());
    }

    @Test
    public void preferenceObfuscatorStoresEncryptedAndReadsTheDefaultForWhatFailsToDecrypt() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("obfuscated", Context.MODE_PRIVATE);
        PreferenceObfuscator prefs = new PreferenceObfuscator(sp, LicensingExample.ENCRYPTOR);
        // A put is not visible before commit, so the default comes back.
        prefs.putString("checkSubscribePassTime", "1000");
        assertEquals("fallback", prefs.getString("checkSubscribePassTime", "fallback"));
        prefs.commit();
        // The raw preference under the same key holds the encryptor's output, which prefs decodes
        // back to 1000.
        assertEquals("enc:0001", sp.getString("checkSubscribePassTime", null));
        assertEquals("1000", prefs.getString("checkSubscribePassTime", "fallback"));

        // A plain value written straight to the preferences fails to decrypt and reads as the
        // default.
        sp.edit().putString("checkSubscribePassTime", "1000").commit();
        assertEquals("fallback", prefs.getString("checkSubscribePassTime", "fallback"));
    }
}
