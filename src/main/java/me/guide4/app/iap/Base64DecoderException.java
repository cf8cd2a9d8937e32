/*
 * Checked exception with an optional detail message and no extra state.
 */
package me.guide4.app.iap;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
