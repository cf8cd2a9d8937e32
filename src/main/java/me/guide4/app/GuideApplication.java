/*
 * Keeps a static reference to the running application and, in onCreate, sets up and connects the
 * shared in-app billing object.
 */
package me.guide4.app;

import me.guide4.app.iap.GuidePurchaseVerifier;
import me.guide4.app.util.StringUtils;

import org.droidparts.AbstractApplication;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

public class GuideApplication extends AbstractApplication {

    /**
     * Set in the constructor, so get() returns null until the application object has been built.
     */
    private static GuideApplication instance;

    public static GuideApplication get() {
        return instance;
    }

    public GuideApplication() {
        instance = this;
    }


    public Billing billing;

    @Override
    public void onCreate() {
        super.onCreate();

        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The key is read from a string resource and passed through
                // StringUtils.stringTransform with 741 before billing gets it.
                String publicKey = getResources().getString(R.string.base_64);
                return StringUtils.stringTransform(publicKey, 741);
            }

            @Override
            public PurchaseVerifier getPurchaseVerifier(){
                // The verifier uses the same key, rebuilt through getPublicKey on each call.
                return new GuidePurchaseVerifier(getPublicKey());
            }
        });
        billing.connect();
    }
}
