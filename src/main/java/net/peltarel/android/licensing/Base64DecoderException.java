/*
 * Thrown by Base64.decode when its input is not Base64.
 */
package net.peltarel.android.licensing;

public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String s) {
        super(s);
    }
}
