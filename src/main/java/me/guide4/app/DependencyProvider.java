/*
 * Supplies the app's shared services to the droidparts dependency framework through its getter
 * methods. Three services are built in the constructor, and each other getter builds its object on
 * first call and caches it in a field, so all callers share one instance. The Context passed to a
 * lazy getter only matters on the first call; the dialog factory is the one service built fresh
 * each time.
 */
package me.guide4.app;

import android.content.Context;

import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.gcm.GCMManager;
import me.guide4.app.map.MapInitializer;
import me.guide4.app.persist.DBOpenHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.CatalogManager;
import me.guide4.app.persist.sql.CommentManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PaymentTransactionManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchaseTransactionManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.util.DialogFactory;

import org.droidparts.AbstractDependencyProvider;

/**
 * Each manager is created on first request and then shared for the life of this provider. The
 * database helper, preferences and GCM registration are created up front.
 */
public class DependencyProvider extends AbstractDependencyProvider {

    /**
     * Final and built in the constructor, so the database helper exists before any getter is
     * called.
     */
    private final DBOpenHelper openHelper;
    private final PrefsManager prefsManager;
    private GuideDownloadManager guideDownloadManager;
    private MediaManager mediaManager;
    private MapInitializer mapInitializer;
    private GuideManager guideManager;
    private CatalogManager catalogManager;
    private CommentManager commentManager;
    private PurchasedGuideManager purchasedGuideManager;
    private PoiManager poiManager;
    private PaymentTransactionManager paymentTransactionManager;
    private PurchaseTransactionManager purchaseTransactionManager;
    private AnalyticManager analyticManager;
    private GCMManager gcmManager;

    /**
     * The same context builds the database helper, the preferences and the GCM manager, before any
     * lazy getter runs.
     */
    public DependencyProvider(Context ctx) {
        super(ctx);
        this.openHelper = new DBOpenHelper(ctx);
        this.prefsManager = new PrefsManager(ctx);
        this.gcmManager = new GCMManager(ctx);
    }

    /**
     * Overrides the base-class hook, so the framework gets this single helper instead of building
     * its own.
     */
    @Override
    public DBOpenHelper getDBOpenHelper() {
        return openHelper;
    }

    public PrefsManager getPrefsManager() {
        return prefsManager;
    }

    /**
     * Not cached: each call gets a new factory bound to the caller's context.
     */
    public DialogFactory getDialogFactory(Context ctx) {return new DialogFactory(ctx);}

    /**
     * ctx is used only when the field is still null; if a first call passes context A and a later
     * one passes B, both get the manager built with A.
     */
    public GuideDownloadManager getDownloadManager(Context ctx) {
        if (guideDownloadManager == null) {
            guideDownloadManager = new GuideDownloadManager(ctx);
        }
        return guideDownloadManager;
    }

    public MediaManager getMediaManager(Context ctx) {
        if (mediaManager == null) {
            mediaManager = new MediaManager(ctx);
        }
        return mediaManager;
    }

    public MapInitializer getMapInitializer(Context ctx) {
        if (mapInitializer == null) {
            mapInitializer = new MapInitializer(ctx);
        }
        return mapInitializer;
    }

    /**
     * Same first-call pattern: the first caller's context builds the one GuideManager every later
     * caller shares.
     */
    public GuideManager getGuideManager(Context ctx) {
        if (guideManager == null) {
            guideManager = new GuideManager(ctx);
        }
        return guideManager;
    }

    public CatalogManager getCatalogManager(Context ctx) {
        if (catalogManager == null) {
            catalogManager = new CatalogManager(ctx);
        }
        return catalogManager;
    }

    public CommentManager getCommentManager(Context ctx) {
        if (commentManager == null) {
            commentManager = new CommentManager(ctx);
        }
        return commentManager;
    }

    public PurchasedGuideManager getPurchasedGuideManager(Context ctx) {
        if (purchasedGuideManager == null) {
            purchasedGuideManager = new PurchasedGuideManager(ctx);
        }
        return purchasedGuideManager;
    }

    /**
     * Cached like the other managers, so any state the PoiManager keeps is shared by every caller.
     */
    public PoiManager getPoiManager(Context ctx) {
        if (poiManager == null) {
            poiManager = new PoiManager(ctx);
        }
        return poiManager;
    }

    public PaymentTransactionManager getPaymentTransactionManager(Context ctx) {
        if (paymentTransactionManager == null) {
            paymentTransactionManager = new PaymentTransactionManager(ctx);
        }
        return paymentTransactionManager;
    }

    public PurchaseTransactionManager getPurchaseTransactionManager(Context ctx) {
        if (purchaseTransactionManager == null) {
            purchaseTransactionManager = new PurchaseTransactionManager(ctx);
        }
        return purchaseTransactionManager;
    }

    /**
     * Lazily built and then shared; the context of a later call is ignored.
     */
    public AnalyticManager getAnalyticManager(Context ctx) {
        if (analyticManager == null) {
            analyticManager = new AnalyticManager(ctx);
        }
        return analyticManager;
    }

    /**
     * The constructor already set gcmManager, so this returns that instance and ctx goes unused.
     */
    public GCMManager getGCMManager(Context ctx) {
        if (gcmManager == null) {
            gcmManager = new GCMManager(ctx);
        }
        return gcmManager;
    }
}
