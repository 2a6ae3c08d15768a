/*
 * Represents one payment message and stores it as a row of the purchases table, with a random
 * message id made when the object is created. Builder copies a Service's id and double opt-in
 * flag, and a chosen Price's amounts, into a new purchase. load rebuilds purchases from rows, and
 * updateStatus and setStatus take the server's status and payment code and write the row again
 * through store.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mp.lib.Database;

/**
 * One payment message. Status 0 is cancelled (and new, until it is sent), 1 pending, 2 billed,
 * 3 failed.
 */
public final class Purchase {
    /**
     * A fresh UUID for each object, so every new purchase is a separate message; the cursor
     * constructor replaces it with the stored id.
     */
    private String messageId = UUID.randomUUID().toString();
    private String serviceId;
    private String productName;
    private int productType;
    private String userId;
    private String paymentCode;
    private int billingStatus;
    private String priceAmount;
    private String priceCurrency;
    private String creditName;
    private String creditAmount;
    /**
     * Creation time in milliseconds; load sorts by it, oldest first.
     */
    private long createdTime = System.currentTimeMillis();
    private int doubleOptIn;
    /**
     * Set only through the Builder and never written to the table.
     */
    private Price price;

    private Purchase() {
    }

    /**
     * Reads every column by name; getColumnIndexOrThrow throws IllegalArgumentException if the
     * table lacks one.
     */
    private Purchase(Cursor cursor) {
        messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
        serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
        productName = cursor.getString(cursor.getColumnIndexOrThrow("product_name"));
        productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"));
        userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
        paymentCode = cursor.getString(cursor.getColumnIndexOrThrow("payment_code"));
        billingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        priceAmount = cursor.getString(cursor.getColumnIndexOrThrow("price_amount"));
        priceCurrency = cursor.getString(cursor.getColumnIndexOrThrow("price_currency"));
        creditName = cursor.getString(cursor.getColumnIndexOrThrow("credit_name"));
        creditAmount = cursor.getString(cursor.getColumnIndexOrThrow("credit_amount"));
        createdTime = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        doubleOptIn = cursor.getInt(cursor.getColumnIndexOrThrow("double_opt_in"));
    }

    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("service_id", serviceId);
        values.put("product_name", productName);
        values.put("product_type", productType);
        values.put("user_id", userId);
        values.put("payment_code", paymentCode);
        values.put("status", billingStatus);
        values.put("price_amount", priceAmount);
        values.put("price_currency", priceCurrency);
        values.put("credit_name", creditName);
        values.put("credit_amount", creditAmount);
        values.put("created", createdTime);
        values.put("double_opt_in", doubleOptIn);
        // With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted first
        // and this one is inserted, so the insert does not fail on such a clash.
        db.insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void store(Context context) {
        Database database = Database.getInstance(context);
        // The finally closes the database even when save throws.
        try {
            save(database.open());
        } finally {
            database.close();
        }
    }

    /**
     * The stored purchases that the selection picks, oldest first; its values come as arguments.
     */
    public static List<Purchase> load(Context context, String selection, String... args) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        Database database = Database.getInstance(context);
        try {
            // Null columns select all of them. E.g. load(context, "status = ?", "1") gives all
            // pending purchases.
            Cursor cursor = database.open().query("purchases", null, selection, args, null, null, "created");
            try {
                while (cursor.moveToNext()) {
                    purchases.add(new Purchase(cursor));
                }
            } finally {
                // The cursor and then the database are closed in nested finally blocks, even if
                // reading a row fails.
                cursor.close();
            }
        } finally {
            database.close();
        }
        return purchases;
    }

    public static void storeCancelled(Context context, String serviceId, String productName, int productType) {
        // The new purchase keeps billingStatus 0, which the class comment gives as cancelled, and
        // has no user, price or payment code.
        Purchase purchase = new Purchase();
        purchase.serviceId = serviceId;
        purchase.productName = productName;
        purchase.productType = productType;
        purchase.store(context);
    }

    /**
     * Asks the billing server for this message's status and stores what it answers.
     */
    public void updateStatus(Context context) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("message_id", messageId);
        params.put("service_id", serviceId);
        // Does network work on the calling thread, so Widget calls it from a background thread; an
        // IOException from post leaves the stored row unchanged.
        setStatus(context, ServiceFetcherImpl.post("/status", params));
    }

    /**
     * Takes the status and payment code of a server answer, and stores them.
     */
    public void setStatus(Context context, JSONObject answer) {
        // optInt and optString fall back to the current values, so an answer that lacks a field
        // keeps what the purchase had.
        billingStatus = answer.optInt("status", billingStatus);
        paymentCode = answer.optString("payment_code", paymentCode);
        store(context);
    }

    /**
     * Changes only the field; nothing is stored until save or store runs.
     */
    public void setBillingStatus(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductType() {
        return productType;
    }

    public String getUserId() {
        return userId;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getDoubleOptIn() {
        return doubleOptIn;
    }

    /**
     * The price it was built with; null for a purchase loaded from the database.
     */
    public Price getPrice() {
        return price;
    }

    public static final class Builder {
        private final Service service;
        private final Purchase purchase = new Purchase();

        public Builder(Service service) {
            this.service = service;
        }

        /**
         * service.getPrice throws IndexOutOfBoundsException for an index outside 0 to
         * getPriceCount() - 1.
         */
        public void setPriceIndex(int index) {
            setPrice(service.getPrice(index));
        }

        public void setPrice(Price price) {
            purchase.price = price;
        }

        public void setUserId(String userId) {
            purchase.userId = userId;
        }

        public void setProduct(String productName, int productType) {
            purchase.productName = productName;
            purchase.productType = productType;
        }

        /**
         * A price must be set first, or reading its amount throws NullPointerException. The
         * Price's strings are copied here, and these copies are what save writes; every call
         * returns the same Purchase object.
         */
        public Purchase build() {
            purchase.serviceId = service.getServiceId();
            purchase.doubleOptIn = service.getDoubleOptIn();
            purchase.priceAmount = purchase.price.getAmount();
            purchase.priceCurrency = purchase.price.getCurrency();
            purchase.creditName = purchase.price.getCreditName();
            purchase.creditAmount = purchase.price.getCreditAmount();
            return purchase;
        }
    }
}
