/*
 * Forwards user-interface and purchase events from the app to three analytics services: Google
 * Analytics event hits, Flurry events and MobileAppTracker actions. The constructor sets up all
 * three clients and keeps the Google tracker and the MobileAppTracker instance in fields that
 * every event method shares, so it must run before any event is reported. Each event method builds
 * one Google hit from a category, an action and an optional label and numeric value. Then, unless
 * isDisabled reports true, it logs a Flurry event whose name is built from the same words,
 * sometimes with a parameter map, and for a few milestones it also records a MobileAppTracker
 * action. getGuideStatus turns a purchase record into the status string that the guide event
 * methods take as input.
 */
package me.guide4.app.analytic;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MobileAppTracker;

import java.util.HashMap;
import java.util.Map;

import me.guide4.app.R;
import me.guide4.app.model.entity.PurchasedGuide;

/**
 * Keeps one Google tracker and one MobileAppTracker reference for its whole lifetime; no method in
 * the class replaces or clears them after the constructor sets them.
 */
public class AnalyticManager {

    /**
     * Built from the R.xml.config_analytic configuration. Every event method sends through it
     * without checking isDisabled, because the dry-run flag set in the constructor is what
     * controls whether Google hits actually leave the device.
     */
    private Tracker googleTracker;
    /**
     * Stays null until the constructor reads the shared instance. Every measureAction call below
     * relies on that assignment having happened.
     */
    public MobileAppTracker mobileAppTracker = null;

    public AnalyticManager(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The dry-run flag follows isDisabled. With isDisabled returning false, hits are
        // dispatched. If it returned true, Google would still build hits but not send them, which
        // matches the Flurry and MobileAppTracker calls that the event methods skip in that case.
        analytics.setDryRun(isDisabled());
        Logger logger = analytics.getLogger();
        // Verbose level on the shared GoogleAnalytics logger, so every hit built by the methods
        // below is written to the log.
        logger.setLogLevel(Logger.LogLevel.VERBOSE);

        googleTracker = analytics.newTracker(R.xml.config_analytic);


        // Starts a Flurry session with the key held in string resources; the FlurryAgent.logEvent
        // calls in the event methods report into this session.
        FlurryAgent.onStartSession(context, context.getResources().getString(R.string.analytics_flurry_key));


        // init must come before getInstance so that the instance stored in the field is the one
        // set up with the two keys read from string resources.
        MobileAppTracker.init(context, context.getResources().getString(R.string.analytics_aat_ak), context.getResources().getString(R.string.analytics_aat_ai));
        mobileAppTracker = MobileAppTracker.getInstance();

    }

    /**
     * Single switch for all three services. Because it is read only once for Google (in the
     * constructor) but checked again on every call for Flurry and MobileAppTracker, any change
     * here takes effect for Google only on the next construction. It returns false, so everything
     * is sent.
     */
    private boolean isDisabled() {
        return false;
    }


    /**
     * The given name becomes both the Google category and the prefix of the Flurry event. For
     * example, "Downloads" gives category "Downloads", action "Open" and the Flurry event
     * "Downloads Open".
     */
    public void catalogTabSelected(String name) {

        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(name)
                .setAction("Open")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent(name + " Open");
        }
    }

    /**
     * The query text is passed unchanged as the Google label and as the Flurry "query" parameter.
     * Searching "rome" sends label "rome" and logs "Catalog Search" with query=rome.
     */
    public void guidesSearch(String query) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Catalog")
                .setAction("Search")
                .setLabel(query)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("query", query);
            FlurryAgent.logEvent("Catalog Search", params);
        }
    }

    /**
     * The flag is mapped to text in both places. For example, true gives the Google label "ON" and
     * the Flurry event name "Catalog Near me tap ON", so the two states become separate Flurry
     * events.
     */
    public void catalogNearMeClick(boolean nearMeEnabled) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Catalog")
                .setAction("Near me tap")
                .setLabel(nearMeEnabled ? "ON" : "OFF")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Catalog " + "Near me tap" + " " + (nearMeEnabled ? "ON" : "OFF"));
        }
    }

    public void catalogLanguageClick() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Catalog")
                .setAction("Language filter tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Catalog " + "Language filter tap");
        }
    }

    /**
     * The gid is turned into text by concatenation for the Google label and by String.valueOf for
     * Flurry, so 42 becomes "42" in both. This is the only catalog event that also reaches
     * MobileAppTracker, as a content view.
     */
    public void catalogUnpurchasedGuideClick(int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Catalog")
                .setAction("Guide click")
                .setLabel("" + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            FlurryAgent.logEvent("Catalog " + "Guide click", params);

            mobileAppTracker.measureAction("Native Event: Content View");
        }
    }

    /**
     * Start, end and dialog events for a guide that is not downloaded share the action "Not
     * Downloaded Yet" and differ only by label, so they group together per tab in Google reports.
     */
    public void guideStartDownload(String tabName) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(tabName)
                .setAction("Not Downloaded Yet")
                .setLabel("Download Start")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent(tabName + " " + "Not Downloaded Yet" + " " + "Download Start");
        }
    }

    /**
     * elapseTime travels as the Google event value and as the Flurry "time" parameter. For tab
     * "Downloads" and 3500, Google gets value 3500 and Flurry logs "Downloads Not Downloaded Yet
     * Download End" with time=3500.
     */
    public void guideEndDownload(String tabName, long elapseTime) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(tabName)
                .setAction("Not Downloaded Yet")
                .setLabel("Download End")
                .setValue(elapseTime)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("time", String.valueOf(elapseTime));
            FlurryAgent.logEvent(tabName + " " + "Not Downloaded Yet" + " " + "Download End", params);
        }
    }

    public void guideNotDownloadedDialogShown(String tabName) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(tabName)
                .setAction("Not Downloaded Yet")
                .setLabel("Open")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent(tabName + " " + "Not Downloaded Yet" + " " + "Open");
        }
    }

    /**
     * Unlike guideOpened, which uses the fixed "Guide" category, this puts the tab name in the
     * category and the action "Downloaded".
     */
    public void guideOpen(String tabName) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory(tabName)
                .setAction("Downloaded")
                .setLabel("Open")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent(tabName + " " + "Downloaded" + " " + "Open");
        }
    }


    /**
     * The account tap events below go only to Google and Flurry. Only registerSuccess and
     * loginSuccess also report to MobileAppTracker.
     */
    public void userAuthorize() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Authorize tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Authorize tap");
        }
    }

    public void userRegister() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Register tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Register tap");
        }
    }

    public void userLogin() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Login tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Login tap");
        }
    }

    public void userSocialLogin() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Social login tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Social login tap");
        }
    }

    public void userFacebookLogin() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Facebook login tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Facebook login tap");
        }
    }

    public void userGoogleLogin() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Google login tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Google login tap");
        }
    }

    public void registerSuccess() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Register success")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Register success");

            // Recorded only after the Flurry event and only while isDisabled is false, like every
            // MobileAppTracker action in this class.
            mobileAppTracker.measureAction("Native Event: Registration");
        }
    }

    public void loginSuccess() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Login success")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Account " + "Login success");

            mobileAppTracker.measureAction("Native Event: Login");
        }
    }

    /**
     * Opening the credit purchase flow is reported to MobileAppTracker as checkout initiated;
     * selecting a pack and a failed purchase are not.
     */
    public void buyCredits() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Credits")
                .setAction("Buy credits tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Credits " + "Buy credits tap");

            mobileAppTracker.measureAction("Native Event: Checkout Initiated");
        }
    }

    /**
     * creditsCount is widened from int to long for setValue, and it also goes to Flurry as the
     * "credits" parameter. A pack of 100 gives value 100 and credits=100.
     */
    public void creditPackSelected(int creditsCount) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Credits")
                .setAction("Amount select")
                .setValue(creditsCount)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("credits", String.valueOf(creditsCount));
            FlurryAgent.logEvent("Credits " + "Amount select", params);
        }
    }

    /**
     * Same value and parameter as creditPackSelected, plus a MobileAppTracker purchase action.
     * creditPackPurchaseFailure records no such action.
     */
    public void creditPackPurchaseSuccess(int creditsCount) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Credits")
                .setAction("Credits purchase success")
                .setValue(creditsCount)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("credits", String.valueOf(creditsCount));
            FlurryAgent.logEvent("Credits " + "Credits purchase success", params);

            mobileAppTracker.measureAction("Native Event: Purchase");
        }
    }

    public void creditPackPurchaseFailure() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Credits")
                .setAction("Credits purchase ERROR")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Credits " + "Credits purchase ERROR");
        }
    }

    /**
     * Uses the "Alert" category, kept apart from the "Credits" category used by buyCredits, so
     * buying from the alert and from the credits screen are counted separately.
     */
    public void buyCreditsFromAlert() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Alert")
                .setAction("Buy tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Alert " + "Buy tap");
        }
    }

    public void cancelCreditsFromAlert() {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Alert")
                .setAction("Cancel tap")
                .build());
        if (!isDisabled()) {
            FlurryAgent.logEvent("Alert " + "Cancel tap");
        }
    }


    /**
     * Google gets status and gid joined into one label with a space, for example "Sample" and 7
     * give "Sample 7". Flurry gets them as separate "gid" and "status" parameters. The map, cart,
     * purchase and sample methods below follow the same pattern.
     */
    public void guideOpened(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Open")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Open", params);
        }
    }

    public void guideMapClick(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Map Click")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Map Click", params);
        }
    }

    public void guideMapOpened(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Map Open")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Map Open", params);
        }
    }

    /**
     * poiName is appended to both the Google action and the Flurry event name, so each point of
     * interest becomes a distinct event. guideStatus appears only in the Google label; the Flurry
     * parameters carry gid and poi_name instead.
     */
    public void guideMapPoiClick(String guideStatus, int gid, String poiName) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Map POI Click " + poiName)
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("poi_name", poiName);

            FlurryAgent.logEvent("Guide " + "Map POI Click " + poiName, params);
        }
    }

    /**
     * The label is a space followed by the gid, for example " 7", while Flurry gets the gid
     * without the space.
     */
    public void guideWalkStart(int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Walk Start")
                .setLabel(" " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));

            FlurryAgent.logEvent("Guide " + "Walk Start", params);
        }
    }

    /**
     * time is sent both as the Google event value and as the Flurry "time" parameter. For gid 7
     * and time 120, the label is " 7", the value is 120 and the parameters are gid=7 and time=120.
     */
    public void guideWalkClose(int gid, long time) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Walk Close")
                .setLabel(" " + gid)
                .setValue(time)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("time", String.valueOf(time));

            FlurryAgent.logEvent("Guide " + "Walk Close", params);
        }
    }


    public void guideCartClick(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Cart Click")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Cart Click", params);

            // TextUtils.equals returns false when only one side is null, so a null status skips
            // the add-to-cart action. Only the exact text "Sample", which getGuideStatus returns
            // for sample downloads, triggers it.
            if (TextUtils.equals(guideStatus, "Sample")) {
                mobileAppTracker.measureAction("Native Event: Add to cart");
            }
        }
    }

    /**
     * Status and gid are reported in the same way as guideOpened; this method has no
     * MobileAppTracker action.
     */
    public void guidePurchaseClick(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Purchase Click")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Purchase Click", params);
        }
    }

    public void guideSampleClick(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Sample Click")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Sample Click", params);
        }
    }

    /**
     * Reports a completed guide purchase only to Google and Flurry. The MobileAppTracker purchase
     * action is sent from creditPackPurchaseSuccess instead.
     */
    public void guidePurchaseSuccess(String guideStatus, int gid) {
        googleTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Guide")
                .setAction("Purchase Successful")
                .setLabel(guideStatus + " " + gid)
                .build());
        if (!isDisabled()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("gid", String.valueOf(gid));
            params.put("status", guideStatus);

            FlurryAgent.logEvent("Guide " + "Purchase Successful", params);
        }
    }


    /**
     * A null record gives "NotPurchased". A record with isDownloadSample true gives "Sample", and
     * any other record gives "Downloaded". The result is meant for the guideStatus parameters
     * above, and guideCartClick compares it against "Sample".
     */
    public String getGuideStatus(PurchasedGuide
                                         purchaseInfo) {
        String guide_status = "NotPurchased";
        if (purchaseInfo != null) {
            if (purchaseInfo.isDownloadSample) {
                guide_status = "Sample";
            } else {
                guide_status = "Downloaded";
            }
        }
        return guide_status;
    }

}
