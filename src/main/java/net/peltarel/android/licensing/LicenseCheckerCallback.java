/*
 * Receives the decision of a LicenseChecker check.
 */
package net.peltarel.android.licensing;

public interface LicenseCheckerCallback {

    /**
     * The reason dontAllow was reported.
     */
    public enum DontAllowReason {
        NO_LICENSE, MISSING_MARKET_CLIENT, MUST_UPDATE_SMART_CLIENT
    }

    /**
     * A client vouched for a license that verified.
     */
    public void allow();

    /**
     * No license was accepted; the helper, when given, lets the user acquire one.
     */
    public void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper);
}
