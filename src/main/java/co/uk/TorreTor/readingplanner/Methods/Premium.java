package co.uk.TorreTor.readingplanner.Methods;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.TorreTor.readingplanner.Billing.BillingHandler;
import co.uk.TorreTor.readingplanner.Billing.Product;
import co.uk.TorreTor.readingplanner.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

/**
 * Utility class provides functions for checking users have purchased the premium features and to facilitate the
 * purchase/billing methods. Also used for updating prices, sales.
 */
public class Premium {

    /**
     * utilisePremiumPage opens the requested premium content when the user has access, otherwise it presents a
     * window with the price and premium entitlement information.
     *
     * @param context          of the function caller
     * @param billingHandler   provides interface to the Google play billing functions
     * @param content          is a string descriptor of the premium function being accessed, mainly used for a switch case.
     * @param statisticDetails intent of the activity started for the statistics content
     */
    public static void utilisePremiumPage(Context context, BillingHandler billingHandler, String content, Intent statisticDetails) {
        // Check the requested content is available based on the user being subscribed.
        boolean accessStatus = (boolean) accessPreferences.get(context, "full_access", "BOOLEAN");
        Log.d("BILLING", "Premium access - " + accessStatus);
        if (accessStatus) {
            // Confirmed sale and user has access to content. Facilitate new activity
            switch (content){
                // Even with full access, only the "STATISTICS" descriptor opens an activity. Any
                // other descriptor shows the coming-soon toast.
                case "STATISTICS":{
                    context.startActivity(statisticDetails);
                    break;
                }
                default: {
                    Toast.makeText(context, R.string.functionalityComingSoon, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Offer the purchase only when the product is available from billing.
            if (billingHandler.getProducts().containsKey("full_access")) {
                Log.d("PURCHASE", "Buy the thing.");
                showPremiumSaleContent(context, billingHandler, "full_access");
            } else {
                Log.d("PURCHASE", "Can't buy the thing.");
            }
        }
    }

    /**
     * Checks for active premium entitlement, i.e., users have bought premium content.
     *
     * @param billingHandler provides interface to the Google play billing functions
     * @param context        of the function caller
     */
    public static boolean activePremiumContentCheck(Context context, BillingHandler billingHandler) {
        // Check the requested content is available based on the user being subscribed.
        boolean accessStatus = (boolean) accessPreferences.get(context, "full_access", "BOOLEAN");
        if (accessStatus) {
            // Confirmed sale and user has access to content.
            return accessStatus;
        } else {
            // Besides returning false, this check opens the sale popup, so callers get a dialog as
            // a side effect.
            showPremiumSaleContent(context, billingHandler, "full_access");
            return false;
        }
    }

    /**
     * Checks for active premium entitlement, i.e., users have bought premium content. Passively returns a boolean to the calling function.
     *
     * @param context of the function caller
     */
    public static boolean passivePremiumContentCheck(Context context) {
        // Check the requested content is available based on the user being subscribed.
        boolean accessStatus = (boolean) accessPreferences.get(context, "full_access", "BOOLEAN");
        // Unlike activePremiumContentCheck, this check never shows UI.
        return accessStatus;
    }

    /**
     * Checks if the sale has been marked as completed to prevent updating the information activity
     *
     * @param billingHandler provides interface to the Google play billing functions
     * @param context        of the function caller
     */
    public static void premiumContentSaleCheck(Context context, BillingHandler billingHandler) {
        // The sale flag makes the sale popup below appear at most once. After it is saved, later
        // calls fall through to the final branch and do nothing.
        boolean saleStatus = (boolean) accessPreferences.get(context, "SEPTEMBER_2021_SALE", "BOOLEAN");
        Product product = billingHandler.getProducts().get("full_access");
        // A sale counts as active only when the current price differs from the original price.
        // Objects.equals also treats two null prices as equal. A missing product means no sale
        // handling at all.
        if(product == null || Objects.equals(product.getPrice(), product.getOriginalPrice()) ){
            // Product is not configured or no sale is on.
        } else if (!saleStatus) {
            // Sale is configured.
            accessPreferences.save(context,"SEPTEMBER_2021_SALE",true);
            // The popup is shown only when the user does not already have full access.
            activePremiumContentCheck(context, billingHandler);
        } else
            // Confirmed sale has completed, no active activity.
            return;
    }

    //Premium content details

    /**
     * Generates a PopUp for the user to select the content to buy for the premium services. The page updates the pricing,
     * trial period if present.
     *
     * @param context        of the function caller
     * @param billingHandler provides interface to the Google play billing functions
     * @param productKey     the google play store product key
     */
    private static void showPremiumSaleContent(Context context, BillingHandler billingHandler, String productKey) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.activity_premium_purchase);
        dialog.setTitle(context.getString(R.string.premiumPurchaseTitle));
        //Allows the page to update the values based on the product details.
        TextView headerTextView = dialog.findViewById(R.id.header);
        TextView bodyTextView = dialog.findViewById(R.id.body);
        TextView discountTextView = dialog.findViewById(R.id.discountReason);
        TextView retailTextView = dialog.findViewById(R.id.previousPrice);
        TextView currentTextView = dialog.findViewById(R.id.newPrice);
        TextView footerTextView = dialog.findViewById(R.id.footer);
        Button buyButton = dialog.findViewById(R.id.purchase);
        // Hidden unless a discount is shown
        discountTextView.setVisibility(View.GONE);
        retailTextView.setVisibility(View.GONE);
        currentTextView.setVisibility(View.GONE);
        // Extract the google play product values
        Product product = billingHandler.getProducts().get(productKey);
        if (product != null) {
            String title = product.getTitle();
            String bodyString = context.getResources().getString(R.string.premiumFooter);
            String subscriptionPeriod = product.getSubscriptionPeriod();
            String currentPrice = product.getPrice();
            String introductoryPrice = product.getIntroductoryPrice();
            String introductoryPricePeriod = product.getIntroductoryPricePeriod();
            String regularPrice = product.getOriginalPrice();
            String trialPeriod = product.getFreeTrialPeriod();
            //Update default content for button and footer text
            String footer = bodyString.replace("{COST}", currentPrice);
            footer = footer.replace("{TRIAL}", calculatePeriod(trialPeriod));
            Log.d("TRIALPRICE", "Trial: " + 0 + calculatePeriod(trialPeriod));
            Log.d("ORIGINALPRICE", "Original: " + regularPrice + calculatePeriod(subscriptionPeriod));
            Log.d("CURRENTPRICE", "Current: " + currentPrice + calculatePeriod(subscriptionPeriod));
            Log.d("INTRODUCTORYPRICE", "Introductory: " + introductoryPrice + calculatePeriod(introductoryPricePeriod));
            //Default values for the page
            buyButton.setText(currentPrice);
            //Applying a discount text field on the page
            if (!introductoryPrice.equals("")) {
                discountTextView.setText("Discounted rate for first year.\nOffer ends October 2021.");
                retailTextView.setText(regularPrice + calculatePeriod(subscriptionPeriod));
                retailTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                currentTextView.setText(introductoryPrice + calculatePeriod(introductoryPricePeriod));
                discountTextView.setVisibility(View.VISIBLE);
                retailTextView.setVisibility(View.VISIBLE);
                currentTextView.setVisibility(View.VISIBLE);
                buyButton.setText(introductoryPrice);
                footer = footer.replace("{COST}", introductoryPrice);
                footer = footer.replace("{TRIAL}", calculatePeriod(trialPeriod));
            }
            //Updating the extracted text values
            headerTextView.setText(title);
            footerTextView.setText(footer);
            //Listener for the buy button of the overlay page to trigger the purchase request
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps the product fetched above. The dialog closes as soon as
                    // the purchase flow is requested, whatever its outcome.
                    billingHandler.purchaseItem(context, product);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Reached when the key is not in the billing product map. The missing product is
            // reported to Crashlytics and no dialog is shown.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Null billing product"));
            Toast.makeText(context, "Coming soon", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Transforms an ISO 8601 period string (years, weeks and days) to the text shown on the billing page.
     *
     * @param gregorianString period details
     */
    private static String calculatePeriod(String gregorianString) {
        // Only one unit group is read. A year value wins over weeks and days, so "P1Y2D" gives "/1
        // year(s) ". Weeks may be followed by days: "P1W3D" gives "/1 week(s) 3 days(s)". A value
        // such as "P3D" gives "/3 days(s)".
        int years = 0;
        int weeks = 0;
        int days = 0;
        if (gregorianString.contains("Y")) {
            // Non-numeric text between the markers makes parseInt throw NumberFormatException.
            years = Integer.parseInt(gregorianString.substring(gregorianString.indexOf("P") + 1, gregorianString.indexOf("Y")));
        } else if (gregorianString.contains("W")) {
            weeks = Integer.parseInt(gregorianString.substring(gregorianString.indexOf("P") + 1, gregorianString.indexOf("W")));
            if (gregorianString.contains("D")) {
                days = Integer.parseInt(gregorianString.substring(gregorianString.indexOf("W") + 1, gregorianString.indexOf("D")));
            }
        } else if (gregorianString.contains("D")) {
            days = Integer.parseInt(gregorianString.substring(gregorianString.indexOf("P") + 1, gregorianString.indexOf("D")));
        }
        // The result always starts with "/" so it can be appended to a price, as in "4.99/1
        // year(s) ". Input without Y, W or D, or with zero counts, yields just "/".
        String daysString = "/";
        if (years > 0) {
            daysString += years + " year(s) ";
        }
        if (weeks > 0) {
            daysString += weeks + " week(s) ";
        }
        if (days > 0) {
            daysString += days + " days(s)";
        }
        return daysString;
    }
}
