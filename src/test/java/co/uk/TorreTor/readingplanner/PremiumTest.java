/*
 * Checks how full access is offered and withdrawn. The statistics button and the premium switches
 * only show a purchase dialog once billing holds the full_access product. The sale dialog appears
 * a single time, and restoring purchases removes access that billing does not confirm. The tests
 * reach ReadingList's private handler field by reflection and put a Product built from the SALE
 * JSON into its product map, which is what the dialogs read.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Billing.BillingHandler;
import co.uk.TorreTor.readingplanner.Billing.Product;
import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingSettings;
import co.uk.TorreTor.readingplanner.UI.ReadingStatistics;

import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTest {

    /**
     * The periods are ISO 8601 durations, P1Y one year, P1W3D one week and three days, and P3D
     * three days, and the dialog texts asserted below are built from these fields.
     */
    private static final String SALE = "{\"productId\":\"full_access\",\"type\":\"subs\",\"title\":\"Full access\","
            + "\"price\":\"£4.99\",\"original_price\":\"£6.99\",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P1W3D\","
            + "\"introductoryPrice\":\"£0.99\",\"introductoryPricePeriod\":\"P3D\"}";

    private static BillingHandler billing(ReadingList list) throws Exception {
        // handler is private, so reflection is needed, and renaming the field breaks these tests.
        Field handler = ReadingList.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return (BillingHandler) handler.get(list);
    }

    private static void offer(ReadingList list) throws Exception {
        billing(list).getProducts().put("full_access", new Product(new SkuDetails(SALE)));
    }

    private static boolean startedStatistics(ReadingList list) {
        boolean started = false;
        // Drains every started intent rather than only the first, ORing the checks so any start of
        // ReadingStatistics counts; this also empties the queue for the next call.
        for (Intent intent; (intent = shadowOf(list).getNextStartedActivity()) != null; ) {
            started |= intent.getComponent() != null && intent.getComponent().getClassName().equals(ReadingStatistics.class.getName());
        }
        return started;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsWithoutAccessOfferThePurchaseOnlyWhenBillingHasTheProduct() throws Exception {
        ReadingList list = startApp();
        list.findViewById(R.id.statistics).performClick();
        // With no product loaded, the click shows no dialog and opens no statistics.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(startedStatistics(list));

        offer(list);
        list.findViewById(R.id.statistics).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(startedStatistics(list));
        assertEquals("Full access", text(dialog, R.id.header));
        // The purchase button shows the introductory price rather than the regular £4.99.
        assertEquals("£0.99", text(dialog, R.id.purchase));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.discountReason).getVisibility());
        // The original price is paired with the subscription period, P1Y read as "1 year(s)"; the
        // trailing space and the "(s)" forms are the exact output.
        assertEquals("£6.99/1 year(s) ", text(dialog, R.id.previousPrice));
        assertEquals("£0.99/3 days(s)", text(dialog, R.id.newPrice));
        // The free trial P1W3D comes out as "/1 week(s) 3 days(s)" within the footer sentence.
        assertEquals("Full access costs £4.99, after a free trial of /1 week(s) 3 days(s). Cancel any time from Google Play.",
                text(dialog, R.id.footer));
    }

    @Test
    public void premiumSwitchWithoutProductSaysComingSoonAndStaysOff() {
        ReadingList list = startApp();
        list.findViewById(R.id.settings).performClick();
        ReadingSettings settings = open(list, ReadingSettings.class);
        Switch multiList = settings.findViewById(R.id.multiList);
        // Without a product, the switch flips back off and a "Coming soon" toast appears instead
        // of a dialog.
        multiList.setChecked(true);
        assertFalse(multiList.isChecked());
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void salePopupShowsOnce() throws Exception {
        ReadingList list = startApp();
        offer(list);
        Premium.premiumContentSaleCheck(list, billing(list));
        Dialog sale = ShadowDialog.getLatestDialog();
        assertEquals("Full access", text(sale, R.id.header));
        sale.dismiss();
        Premium.premiumContentSaleCheck(list, billing(list));
        // assertSame shows that no new dialog was created the second time, and the shown flag is
        // stored as a boolean preference.
        assertSame(sale, ShadowDialog.getLatestDialog());
        assertTrue((boolean) accessPreferences.get(list, "SEPTEMBER_2021_SALE", "BOOLEAN"));
    }

    @Test
    public void restoringPurchasesClearsAccessThatBillingDoesNotConfirm() throws Exception {
        ReadingList list = startApp();
        makePaid(list);
        // makePaid grants access locally, and restorePurchases with nothing confirmed by billing
        // takes it away again.
        billing(list).restorePurchases(list);
        assertFalse(Premium.passivePremiumContentCheck(list));
    }
}
