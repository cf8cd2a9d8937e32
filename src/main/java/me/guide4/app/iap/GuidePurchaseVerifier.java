/*
 * Filters store purchases down to those whose signed data checks out against an RSA public key,
 * then hands the rest to the listener. verify decodes the key once per call, runs each purchase
 * through isSigned, and always reports through onSuccess, so a bad key or bad signatures show up
 * only as a shorter or empty list, never as an error.
 */
package me.guide4.app.iap;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.L;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

/**
 * Passes on only the purchases whose data is signed (SHA1withRSA) by the key of the given
 * Base64 X.509 RSA public key. With no usable key no purchase passes.
 */
public class GuidePurchaseVerifier implements PurchaseVerifier {

    private final String publicKey;

    public GuidePurchaseVerifier(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
        List<Purchase> verified = new ArrayList<Purchase>();
        PublicKey key = decodeKey();
        // With no key the loop is skipped and the listener gets an empty list.
        if (key != null) {
            for (Purchase purchase : purchases) {
                if (isSigned(key, purchase.data, purchase.signature)) {
                    verified.add(purchase);
                } else {
                    L.w("Purchase not verified: " + purchase.sku);
                }
            }
        }
        listener.onSuccess(verified);
    }

    private PublicKey decodeKey() {
        // Surrounding whitespace is trimmed before decoding, so a key with a trailing newline
        // still decodes.
        if (publicKey == null || TextUtils.isEmpty(publicKey.trim())) {
            return null;
        }
        try {
            byte[] encoded = Base64.decode(publicKey.trim(), Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            L.w(e);
            return null;
        }
    }

    private static boolean isSigned(PublicKey key, String data, String signature) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the data string, so the data must be passed
            // exactly as received.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            L.w(e);
            return false;
        }
    }
}
