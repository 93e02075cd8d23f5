/*
 * Turns a license XML document into a SignedData record in one streaming SAX pass. parse hands the
 * bytes to a ParseHandler. The handler creates the record when a license element opens and adds an
 * AppSelfPurchaseLicense to its list each time an appSelfPurchase element opens. It fills fields
 * as each element closes, using the text gathered since the previous close. The current record and
 * current self-purchase entry are the state shared between the start and end callbacks, so
 * self-purchase elements are expected inside the license element. Callers get either a fully
 * parsed record or null.
 */
package net.peltarel.android.licensing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * The licensing data associated with an application or product.
 * </p>
 * <p>
 * Parsed from the XML representation of the license.
 * </p>
 */
final class SignedData {

	/**
	 * Each flag starts false and is set only when its element's trimmed text is exactly true;
	 * nothing ever clears it again.
	 */
	boolean licensedByIMEI, licensedByIMSI, licensedByUser;

	// License period, formatted as yyyy-MM-dd.
	String durationStart;
	String durationEnd;

	// LICENSE PRICE
	String packageName;
	String versionCode;
	String priceType;

	// User info
	String userId;
	String imei;
	String iccid;
	String androidId;

	/**
	 * Set from the tz element, whose name must match exactly, unlike most license fields.
	 */
	TimeZone timezone;

	/**
	 * One entry per appSelfPurchase element, in document order; empty when the license has none.
	 */
	ArrayList<AppSelfPurchaseLicense> aspLicenses = new ArrayList<AppSelfPurchaseLicense>();

	/** Factory-only constructor. */
	private SignedData() {
	}

	/**
	 * Per-entry data: flags turn on only when their element's text is exactly 1, and exp is
	 * normalized to yyyy-MM-dd like the license durations.
	 */
	static class AppSelfPurchaseLicense {
		String identity, exp;
		boolean verifyByIMEI, verifyByICCID, verifyByUserId, verifyByExp,
				verifyByVersion;
		TimeZone timezone;
	}

	/** Parse the license XML into a SignedData instance. */
	static SignedData parse(byte[] param) {
		// Stays null if any step throws, because the handler's result is read only after parse
		// returns normally; a document with no license element also yields null.
		SignedData license = null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Keep external entities out of the parsed license data
		try {
			// Each feature is set in its own try so a parser lacking one still gets the other, and
			// parsing goes ahead either way.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		try {
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		try {
			SAXParser sp = spf.newSAXParser();
			InputStream is = new ByteArrayInputStream(param);
			ParseHandler sh = new ParseHandler();
			sp.parse(is, sh);
			license = sh.getLicense();
		} catch (Throwable e) {
			// Catching Throwable means parser errors, handler exceptions and malformed input all
			// end here, are only logged, and produce null.
			Logger.e("LicenseTool.parseLicense()", e, SignedData.class);
		}

		return license;
	}

	boolean isMonthlyApp() {
		// True only when priceType is exactly 2; a missing priceType gives false.
		return "2".equals(priceType);
	}

	@Override
	public String toString() {
		return new StringBuilder(
				String
						.format(
								"\nandroidId=%s\npackageName=%s\nversionCode=%s\npriceType=%s\nuserId=%s\nimei=%s\niccid=%s\ndurationEnd=%s\ndurationStart=%s",
								androidId, packageName, versionCode, priceType,
								userId, imei, iccid, durationEnd, durationStart)).toString();
	}

	/**
	 * Single-use handler; getLicense gives a meaningful result only after the parse has finished.
	 */
	private static final class ParseHandler extends DefaultHandler {

		private SignedData license;
		private AppSelfPurchaseLicense aspLicense;
		private StringBuilder builder;

		public SignedData getLicense() {
			return license;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			String characters = new String(ch, start, length);
			// SAX may split one element's text across several calls, so the pieces are appended
			// here and joined when the element ends.
			builder.append(characters);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Trimming turns whitespace-only text into an empty string, which the early return
			// below skips. The builder holds all text since the last end tag, so text a parent
			// holds before a child closes is taken by that child.
			String theString = builder.toString().trim();
			builder.setLength(0);

			// Falls back to localName when the qualified name is blank, so matching works
			// whichever of the two the parser fills in.
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			// Elements closing before license opens, and elements with empty text, change nothing.
			if (license == null || name == null || theString == null
					|| theString.length() == 0) {
				return;
			}
			// Names in this chain are compared ignoring case, except tz and androidId, which must
			// match exactly.
			if (name.equalsIgnoreCase("appPackageId")) {
				license.packageName = theString;
			} else if (name.equalsIgnoreCase("durationEnd")) {
				// Parsing and then reformatting normalizes the value, so a month written as 3
				// becomes 03. The default lenient parser rolls out-of-range parts forward instead
				// of failing, and text it cannot parse leaves the field unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date data = sdf.parse(theString);
					license.durationEnd = sdf.format(data);
				} catch (Exception x) {
					Logger.e("License's durationEnd: " + theString, x, ParseHandler.class);
				}
			} else if (name.equalsIgnoreCase("durationStart")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date data = sdf.parse(theString);
					license.durationStart = sdf.format(data);
				} catch (Exception e) {
					Logger.e("License's parse durationStart: " + theString, e, ParseHandler.class);
				}
			} else if (name.equalsIgnoreCase("IMEI")) {
				license.imei = theString;
			} else if (name.equalsIgnoreCase("IMSI")) {
				license.iccid = theString;
			} else if (name.equalsIgnoreCase("userId")) {
				license.userId = theString;
			} else if (name.equalsIgnoreCase("licensedByIMEI")
					&& theString.equals("true")) {
				license.licensedByIMEI = true;
			} else if (name.equalsIgnoreCase("licensedByIMSI")
					&& theString.equals("true")) {
				license.licensedByIMSI = true;
			} else if (name.equalsIgnoreCase("licensedByUser")
					&& theString.equals("true")) {
				license.licensedByUser = true;
			} else if (name.equalsIgnoreCase("version")) {
				license.versionCode = theString;
			} else if (name.equalsIgnoreCase("priceType")) {
				license.priceType = theString;
			} else if (name.equals("tz")) {
				try {
					license.timezone = TimeZone.getTimeZone(theString);
				} catch (Exception e) {
					Logger.e("License's parse tz: " + theString, e, ParseHandler.class);
				}
			} else if (name.equals("androidId")) {
				license.androidId = theString;
			}

			// SelfPurchase
			if (aspLicense != null) {
				if (name.equals("identify")) {
					aspLicense.identity = theString;
				} else if (name.equals("verifyByIMEI")
						&& "1".equals(theString)) {
					aspLicense.verifyByIMEI = true;
				} else if (name.equals("verifyByICCID")
						&& "1".equals(theString)) {
					aspLicense.verifyByICCID = true;
				} else if (name.equals("verifyByUserID")
						&& "1".equals(theString)) {
					aspLicense.verifyByUserId = true;
				} else if (name.equals("verifyByExp") && "1".equals(theString)) {
					aspLicense.verifyByExp = true;
				} else if (name.equals("verifyByVersion")
						&& "1".equals(theString)) {
					aspLicense.verifyByVersion = true;
				} else if (name.equals("exp")) {
					// Same yyyy-MM-dd normalization as the license durations.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date data = sdf.parse(theString);
						aspLicense.exp = sdf.format(data);
					} catch (Exception x) {
						Logger.e("License's parse durationStart: " + theString, x, ParseHandler.class);
					}
				} else if (name.equals("timezone")) {
					try {
						aspLicense.timezone = TimeZone.getTimeZone(theString);
					} catch (Exception e) {
						Logger.e("License's parse timezone: " + theString, e, ParseHandler.class);
					}
				}
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Made fresh for each document so text from an earlier parse cannot carry over;
			// characters relies on it being set here.
			builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			if (name == null) {
				return;
			}
			// A second license element replaces the record, dropping the fields and entries
			// gathered so far.
			if (name.equalsIgnoreCase("license")) {
				license = new SignedData();
			} else if (name.equalsIgnoreCase("appSelfPurchase")) {
				aspLicense = new AppSelfPurchaseLicense();
				// Expects license to be open already; the entry is linked to the record now and
				// filled in as its children close.
				license.aspLicenses.add(aspLicense);
			}
		}
	}

}
