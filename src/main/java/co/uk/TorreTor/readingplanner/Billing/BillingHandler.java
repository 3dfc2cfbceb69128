/*
 * Connects to Google Play Billing and keeps the local full_access preference in line with the
 * user's subscription. initiateBilling builds the client and starts the connection. Once setup
 * succeeds, it loads SKU details for full_access into products, sets billingStatus and calls
 * restorePurchases. New purchases come back through onPurchasesUpdated into handlePurchase, which
 * acknowledges them before granting access. purchaseItem only launches the Play purchase screen,
 * and the result arrives later through that listener.
 */
package co.uk.TorreTor.readingplanner.Billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import co.uk.TorreTor.readingplanner.Methods.accessPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingHandler extends Application {
    private BillingClient billingClient;
    public boolean billingStatus;
    private HashMap<String, Product> products = new HashMap<String, Product>();

    /**
     * Built directly with a context, this starts billing at once. When created by the system as
     * the Application, onCreate does the same with itself as the context.
     */
    public BillingHandler(Context context) {
        initiateBilling(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initiateBilling(this);
    }

    private void initiateBilling(Context context) {
        Log.d("BILLING", "Initiate billing");
        // The purchases listener handles only a successful result with a non-null list, and passes
        // each purchase to handlePurchase using the context captured here.
        billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                Log.d("BILLING", "Purchases Updated " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        handlePurchase(purchase, context);
                    }
                }
            }
        }).enablePendingPurchases().build();

        // The connection is asynchronous, so billingStatus stays false and products stays empty
        // until this callback reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("BILLING", "Billing initiated " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready
                    List<String> skuList = new ArrayList<> ();
                    skuList.add("full_access");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Only the full_access subscription SKU is requested.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    // The details come back asynchronously, so products may still be empty when
                    // restorePurchases runs just below.
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    Log.d("BILLING", "Available purchases received " + billingResult.getResponseCode());
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && skuDetailsList != null) {
                                        for (SkuDetails skuDeets: skuDetailsList) {
                                            Product product = new Product(skuDeets);
                                            products.put(skuDeets.getSku(), product);
                                        }
                                    }
                                }
                            });
                    // Set after the details request has only been started, not after it finishes.
                    billingStatus = true;
                    restorePurchases(context);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection only clears the flag here.
                billingStatus = false;
                Log.d("BILLING", "Billing service disconnected.");
            }
        });
    }

    public HashMap<String, Product> getProducts() {
        return this.products;
    }

    public void restorePurchases(Context context) {
        // queryPurchases returns the client's known subscriptions synchronously. The response code
        // is recorded as a Crashlytics custom key before it is checked.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        boolean access = false;
        String reason = "";
        FirebaseCrashlytics.getInstance().setCustomKey("BILLING_RESPONSE", "" + purchasesResult.getResponseCode());
        // Negative codes, such as SERVICE_DISCONNECTED, take the error branch. Any non-negative
        // code, not only OK, reads the purchase list.
        if (purchasesResult != null && purchasesResult.getResponseCode() >= 0) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                // Access is granted if any purchase that includes full_access is in the PURCHASED
                // state. Pending or other states leave it false.
                if (purchase.getSkus().contains("full_access")) {
                    Log.d("BILLING", "full_access = " + purchase.getPurchaseState());
                    if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                        access = true;
                    }
                }
            }
        } else {
            reason = "Purchases are null";
            if (purchasesResult != null) {
                reason = "Purchases response code: '" + purchasesResult.getResponseCode() + "'";
            }
            Exception exception = new Exception("Billing response error - " + reason);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // The preference is written on every call, so an empty list or an error result stores
        // false and removes access saved earlier.
        if (access) {
            accessPreferences.save(context, "full_access", true);
        } else {
            accessPreferences.save(context, "full_access", false);
        }
    }

    private void handlePurchase(com.android.billingclient.api.Purchase purchase, Context context) {
        // The purchase is acknowledged before access is granted. The flag is saved as true only
        // after the acknowledgement callback returns OK.
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int response = billingResult.getResponseCode();
                    if (response == BillingClient.BillingResponseCode.OK) {
                        // Grant entitlement to the user.
                        accessPreferences.save(context, "full_access", true);
                    }
                }
            };

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        } else {
            Log.d("BILLING", "Revoke purchase full_access");
            // Any state other than PURCHASED, for example pending, stores full_access as false.
            accessPreferences.save(context, "full_access", false);
        }

    }

    public boolean purchaseItem(Context context, Product product) {
        BillingFlowParams billingFlowParams;
        billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(product.getSkuDetails())
                .build();
        // launchBillingFlow needs an Activity, so a non-Activity context throws
        // ClassCastException. The product must come from products so that its SkuDetails are
        // filled in.
        int responseCode = billingClient.launchBillingFlow((Activity) context, billingFlowParams).getResponseCode();
        Log.d("BILLING", "Purchase response: " + product.getSku() + " - " + responseCode);
        // True means only that the purchase screen was launched. Whether the purchase went through
        // is reported later to onPurchasesUpdated.
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

}
