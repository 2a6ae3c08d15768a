/*
 * Wraps one Bundle of price fields that are read and written through getters and setters. A Price
 * taken from a Service shares that service's Bundle, so its setters change the service too. The
 * label methods build display text from the fields, and applyMultiplier rescales the credits.
 */
package mp.lib.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * One price of a service, kept in the service's Bundle so that changes stay with the service.
 */
public final class Price {
    private final Bundle data;

    /**
     * A new Price has its own empty Bundle; Service.addPrice stores that Bundle, after which the
     * two share it.
     */
    public Price() {
        this(new Bundle());
    }

    Price(Bundle data) {
        this.data = data;
    }

    Bundle toBundle() {
        return data;
    }

    public String getAmount() {
        return data.getString("amount");
    }

    public void setAmount(String amount) {
        data.putString("amount", amount);
    }

    public String getCurrency() {
        return data.getString("currency");
    }

    public void setCurrency(String currency) {
        data.putString("currency", currency);
    }

    public String getFormattedPrice() {
        return data.getString("formatted");
    }

    public String getCreditAmount() {
        return data.getString("credit_amount");
    }

    public void setCreditAmount(String creditAmount) {
        data.putString("credit_amount", creditAmount);
    }

    public String getCreditName() {
        return data.getString("credit_name");
    }

    public void setVat(String vat) {
        data.putString("vat", vat);
    }

    public boolean isVatIncluded() {
        // Bundle.getBoolean gives false when the key is absent.
        return data.getBoolean("vat_included");
    }

    public void setVatIncluded(boolean vatIncluded) {
        data.putBoolean("vat_included", vatIncluded);
    }

    public String getKeyword() {
        return data.getString("keyword");
    }

    public void setKeyword(String keyword) {
        data.putString("keyword", keyword);
    }

    public String getShortcode() {
        return data.getString("shortcode");
    }

    public void setShortcode(String shortcode) {
        data.putString("shortcode", shortcode);
    }

    public String getDisplayString() {
        return data.getString("display_string");
    }

    /**
     * "100 gold"
     */
    public String getCreditLabel() {
        // A missing field shows as "null", since string concatenation turns a null into that text.
        return getCreditAmount() + " " + getCreditName();
    }

    /**
     * The formatted price, or "amount currency" without one.
     */
    public String getPriceLabel() {
        // Example: with no formatted text, amount "0.99" and currency "EUR" give "0.99 EUR".
        return TextUtils.isEmpty(getFormattedPrice()) ? getAmount() + " " + getCurrency() : getFormattedPrice();
    }

    /**
     * Multiplies the credit amount, e.g. 100 by 1.5 gives 150; a price without credits has none.
     */
    public void applyMultiplier(double multiplier) {
        if (getCreditAmount() != null) {
            // BigDecimal keeps the product exact. stripTrailingZeros turns 150.0 into 1.5E+2 and
            // toPlainString prints that as "150"; likewise 100 by 1.25 gives "125".
            setCreditAmount(new BigDecimal(getCreditAmount()).multiply(BigDecimal.valueOf(multiplier)).stripTrailingZeros().toPlainString());
        }
    }
}
