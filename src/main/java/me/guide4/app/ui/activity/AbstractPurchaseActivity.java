/*
 * Drives an in-app credit purchase. A server task fetches the pack SKUs, and a billing checkout is
 * started for them. Its inventory is matched against the SKUs to build the pack list shown in a
 * dialog. A chosen pack is bought, then recorded with the server, and only then is the store
 * purchase consumed. The checkout field is shared by every step and replaced on each product load,
 * so purchase and consume act on the latest one; errors end in a dialog or toast plus a failure
 * analytics event.
 */
package me.guide4.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.guide4.app.GuideApplication;
import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.CreditPack;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.transaction.GetCreditPacksTask;
import me.guide4.app.task.transaction.PurchaseCreditsTask;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class AbstractPurchaseActivity extends AbstractBlurActivity {

    @InjectDependency
    private DialogFactory dialogFactory;
    @InjectDependency
    private AnalyticManager analyticManager;

    /**
     * Created on each product load in showAvailableProducts and null until the first load
     * succeeds, which is why the lifecycle callbacks check it.
     */
    private ActivityCheckout checkout;
    /**
     * SKU list from the server; its order sets the order of packs in the dialog.
     */
    private ArrayList<String> packs;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here so later show and hide calls in the flow reuse one instance.
        initLoadingDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkout != null) {
            // The purchase flow started in purchase() reports its outcome through this callback;
            // without forwarding, the checkout never learns whether the purchase completed.
            checkout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (checkout != null) {
            // Releases the checkout's billing resources when the activity ends.
            checkout.stop();
        }
        super.onDestroy();
    }

    private void initLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.misc_one_moment));
        // Not cancelable, so the user cannot dismiss it while a task or billing request runs; it
        // closes only through hideLoadingDialog.
        progressDialog.setCancelable(false);
    }

    protected void showLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    protected void hideLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does not show the loading dialog itself, but hides it on task failure and once the inventory
     * has been handled. Each call fetches the SKUs again and rebuilds the checkout.
     */
    protected void showAvailableProducts() {
        AsyncTaskResultListener<ArrayList<String>> listener = new AsyncTaskResultListener<ArrayList<String>>() {
            @Override
            public void onAsyncTaskSuccess(ArrayList<String> remotePacks) {
                // The earlier checkout is stopped before it is replaced, so only one stays
                // started.
                if (checkout != null) {
                    checkout.stop();
                    checkout = null;
                }
                packs = remotePacks;
                final Products products = Products.create();
                products.add(ProductTypes.IN_APP, packs);
                checkout = Checkout.forActivity(AbstractPurchaseActivity.this,
                        GuideApplication.get().billing, products);
                checkout.start();
                // Inventory loads asynchronously; InventoryLoadedListener receives the result and
                // reads the packs field assigned just above.
                Inventory inventory = checkout.loadInventory();
                inventory.whenLoaded(new InventoryLoadedListener());

                // Update credits.
                EventBus.postEvent("event_credits_changed");
            }

            @Override
            public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errors) {
                hideLoadingDialog();
                dialogFactory.showErrorDialog(errors);
                analyticManager.creditPackPurchaseFailure();
            }
        };
        new GetCreditPacksTask(this, listener).execute();
    }

    /**
     * Builds CreditPack entries by looking up each server SKU among the store's SKU details.
     */
    private class InventoryLoadedListener implements Inventory.Listener {

        @Override
        public void onLoaded(Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
                final ArrayList<CreditPack> details = new ArrayList<CreditPack>();
                if (packs != null) {
                    // The outer loop over packs keeps the server's order. A SKU the store does not
                    // return is left out, and a SKU listed twice appears twice. With packs null,
                    // the dialog opens with an empty list.
                    for (String sku : packs) {
                        List<Sku> skus = product.getSkus();
                        for (Sku skuDetails : skus) {
                            if (TextUtils.equals(skuDetails.id, sku)) {
                                details.add(new CreditPack(skuDetails.id, skuDetails.title, skuDetails.price));
                            }
                        }
                    }
                }
                hideLoadingDialog();
                dialogFactory.showAvailablePurchasesDialog(details, new DialogFactory.PurchasesListener() {
                    @Override
                    public void onPurchaseSelected(CreditPack pack) {
                        // A pack still owned from an earlier purchase is consumed instead of
                        // bought again, so a purchase whose server step failed can be finished
                        // here.
                        if (product.isPurchased(pack.getSku())) {
                            Purchase purchase = product.getPurchaseInState(pack.getSku(), Purchase.State.PURCHASED);
                            consume(purchase);
                        } else {
                            purchase(pack);
                        }

                        // Track purchase selection.
                        int credits = Integer.parseInt(pack.getSku());
                        // The SKU must be a decimal number or parseInt throws; for SKU "100" the
                        // event gets 100 / 10 = 10.
                        analyticManager.creditPackSelected(credits / 10);
                    }
                });
            } else {
                hideLoadingDialog();
                dialogFactory.showToast(R.string.credit_purchase_error_message);
                analyticManager.creditPackPurchaseFailure();
            }
        }

    }

    /**
     * whenReady waits for the billing connection before sending the request. 102 is the request
     * code that onActivityResult hands back to the checkout, and the developer payload is null.
     */
    private void purchase(final CreditPack pack) {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(ProductTypes.IN_APP, pack.getSku(), null, checkout.createOneShotPurchaseFlow(102, new PurchaseListener(pack.getSku())));
            }
        });
    }

    /**
     * Passes a completed purchase on to consume; only the owned-item error is handled here, and
     * other errors fall to BaseRequestListener.
     */
    private class PurchaseListener extends BaseRequestListener<Purchase> {

        private String sku;

        public PurchaseListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onSuccess(Purchase purchase) {
            onPurchased(purchase);
        }

        private void onPurchased(Purchase purchase) {
            consume(purchase);
        }

        @Override
        public void onError(int response, Exception e) {
            switch (response) {
                // Item already owned: consume the existing purchase.
                case 7:
                    // The inventory is reloaded to get the existing purchase with its token; if no
                    // PURCHASED entry matches this SKU, nothing further happens.
                    Inventory inventory = checkout.loadInventory();
                    inventory.whenLoaded(new Inventory.Listener() {
                        @Override
                        public void onLoaded(Inventory.Products products) {
                            Inventory.Product product = products.get(ProductTypes.IN_APP);
                            if (product.supported) {
                                List<Sku> skus = product.getSkus();
                                for (Sku skuDetails : skus) {
                                    if (TextUtils.equals(skuDetails.id, sku)) {
                                        Purchase purchase = product.getPurchaseInState(skuDetails, Purchase.State.PURCHASED);
                                        if (purchase != null) {
                                            consume(purchase);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;
                default:
                    super.onError(response, e);
                    break;
            }
        }

    }

    /**
     * The server task runs first, and the store consume runs only after it succeeds. A failed
     * server step therefore leaves the purchase owned, and a later selection retries it through
     * the isPurchased branch.
     */
    private void consume(final Purchase purchase) {
        AsyncTaskResultListener<String> listener = new AsyncTaskResultListener<String>() {
            @Override
            public void onAsyncTaskSuccess(String successString) {
                checkout.whenReady(new Checkout.ListenerAdapter() {
                    @Override
                    public void onReady(BillingRequests requests) {
                        requests.consume(purchase.token, new ConsumeListener(purchase.sku));
                    }
                });
            }

            @Override
            public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errors) {
                hideLoadingDialog();
                dialogFactory.showErrorDialog(errors);
                analyticManager.creditPackPurchaseFailure();
            }
        };
        new PurchaseCreditsTask(this, purchase, listener).execute();
    }

    /**
     * Reports success once the store consume finishes: analytics, a thanks toast and the
     * credits-changed event.
     */
    private class ConsumeListener extends BaseRequestListener<Object> {

        private String sku;

        public ConsumeListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onSuccess(Object data) {
            onConsumed();
        }

        private void onConsumed() {
            // Same numeric SKU rule as the selection event, so SKU "50" reports 5.
            int credits = Integer.parseInt(sku);
            analyticManager.creditPackPurchaseSuccess(credits / 10);
            dialogFactory.showToast(R.string.credit_purchase_thanks_message);

            // Update credits.
            EventBus.postEvent("event_credits_changed");
        }

        @Override
        public void onError(int response, Exception e) {
            switch (response) {
                // Item not owned: already consumed.
                case 8:
                    // Handled like a success, so the thanks toast and events still fire.
                    onConsumed();
                    break;
                default:
                    super.onError(response, e);
                    break;
            }
        }

    }

    /**
     * Shared error fallback for billing requests; subclasses override onError for specific
     * response codes and call super for the rest.
     */
    private abstract class BaseRequestListener<T> implements RequestListener<T> {

        @Override
        public void onError(int response, Exception e) {
            dialogFactory.showToast(R.string.error_message);
            analyticManager.creditPackPurchaseFailure();
        }

    }

}
