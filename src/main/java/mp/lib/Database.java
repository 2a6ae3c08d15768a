package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases, one row a message. open() and close() are counted, so the one connection stays
 * open while any thread still uses it.
 */
public final class Database extends SQLiteOpenHelper {
    private static Database instance;
    private final Context context;
    private int users;

    private Database(Context context) {
        super(context, "mp.db", null, 1);
        this.context = context;
    }

    /**
     * One instance for the application that runs.
     */
    public static synchronized Database getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE purchases (message_id TEXT PRIMARY KEY, service_id TEXT, product_name TEXT, "
                + "product_type INTEGER, user_id TEXT, payment_code TEXT, status INTEGER, price_amount TEXT, "
                + "price_currency TEXT, credit_name TEXT, credit_amount TEXT, created INTEGER, double_opt_in INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase open() {
        users++;
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (users > 0 && --users == 0) {
            super.close();
        }
    }
}
