/*
 * Reads a service's settings and texts from the one Bundle it wraps; the price list is kept inside
 * that Bundle as a list of Bundles. Prices handed out by getPrice share their Bundle with this
 * list, and addPrice puts a Price's Bundle into it, so changes through either show in toBundle.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A service as the billing server describes it: its prices, billing type and texts, all kept in
 * one Bundle that moves to MpService and into the saved state.
 */
public final class Service {
    private final Bundle data;
    private final ArrayList<Bundle> prices;

    public Service(Context context, Bundle data) {
        this.data = data;
        ArrayList<Bundle> list = data.getParcelableArrayList("prices");
        // Without a "prices" entry, an empty list is created and put into the Bundle, so that
        // addPrice changes reach toBundle too.
        if (list == null) {
            list = new ArrayList<Bundle>();
            data.putParcelableArrayList("prices", list);
        }
        this.prices = list;
    }

    public Bundle toBundle() {
        return data;
    }

    public String getServiceId() {
        return data.getString("service_id");
    }

    public String getAppSecret() {
        return data.getString("app_secret");
    }

    /**
     * getInt gives 0 when the key is absent, here and for the double opt-in.
     */
    public int getBillingType() {
        return data.getInt("billing_type");
    }

    public int getDoubleOptIn() {
        return data.getInt("double_opt_in");
    }

    public void addPrice(Price price) {
        prices.add(price.toBundle());
    }

    public Price getPrice(int index) {
        // Wraps the stored Bundle without copying it, so setters on the result change this
        // service.
        return new Price(prices.get(index));
    }

    public int getPriceCount() {
        return prices.size();
    }

    public String getHelpText() {
        return data.getString("help");
    }

    public String getLocalizedHelpText() {
        return data.getString("help_local");
    }

    public String getTermsText() {
        return data.getString("terms");
    }

    public String getLocalizedTermsText() {
        return data.getString("terms_local");
    }

    public String getConfirmationText() {
        return data.getString("confirmation");
    }

    public String getLocalizedConfirmationText() {
        return data.getString("confirmation_local");
    }

    public String getPendingText() {
        return data.getString("pending");
    }

    public String getLocalizedPendingText() {
        return data.getString("pending_local");
    }

    public String getFooterText() {
        return data.getString("footer");
    }

    public String getVatText() {
        return data.getString("vat_text");
    }

    /**
     * "day", "week" or "month"; empty when the service is no subscription.
     */
    public String getSubscriptionPeriod() {
        return data.getString("subscription_period");
    }

    public boolean isSubscription() {
        // TextUtils.isEmpty treats null and "" alike, so a missing period also means no
        // subscription.
        return !TextUtils.isEmpty(getSubscriptionPeriod());
    }

    public boolean hasVirtualCredits() {
        return data.getBoolean("virtual_credits");
    }

    /**
     * A service with a confirmation text, in either form, asks for confirmation.
     */
    public boolean needsConfirmation() {
        // E.g. a localized confirmation text on its own is enough to return true.
        return !TextUtils.isEmpty(getConfirmationText()) || !TextUtils.isEmpty(getLocalizedConfirmationText());
    }

    public boolean showsPendingDialog() {
        // Unlike the other flags, this one defaults to true, so the pending dialog shows unless
        // the server sends false.
        return data.getBoolean("pending_dialog", true);
    }

    public boolean isReverseButtonOrder() {
        return data.getBoolean("reverse_buttons");
    }
}
