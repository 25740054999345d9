/*
 * A single SQLite helper holds the orders. init creates it and replaces any earlier one, and
 * getInstance returns null until init has run. saveOrder writes a whole order as an upsert on
 * p_order_id. The select methods read matching rows back into FtOrder objects through one shared
 * cursor loop, ordered by rowid. Status updates and deletes address a row only by its pre-order
 * id.
 */
package com.welvimex.www.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvimex.www.models.FtOrder;

import java.util.ArrayList;

/**
 * The local orders table, keyed by pre-order id; rows come back oldest first.
 */
public class FTPDBUtil extends SQLiteOpenHelper {
    private static final String TABLE = "ftp_orders";
    /**
     * Replaced on each init; every accessor depends on init having run first.
     */
    private static FTPDBUtil instance;

    private FTPDBUtil(Context context) {
        // With version 1 and an empty onUpgrade, raising the version would leave the existing
        // table unchanged.
        super(context, "welvimex_orders.db", null, 1);
    }

    public static void init(Context context) {
        if (instance != null) {
            // Closes the old helper's database before dropping the reference, so a repeated init
            // does not leave it open.
            instance.close();
        }
        // The application context keeps the helper from holding on to the Activity passed in.
        instance = new FTPDBUtil(context.getApplicationContext());
    }

    public static FTPDBUtil getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With p_order_id as the primary key, the table holds at most one row per pre-order.
        db.execSQL("CREATE TABLE " + TABLE + " (p_order_id TEXT PRIMARY KEY, user_id TEXT, product_id TEXT, type TEXT,"
                + " base_price INTEGER, price INTEGER, currency_code TEXT, payload TEXT, channel TEXT, status TEXT,"
                + " c_order_id TEXT, c_original_json TEXT, c_token TEXT, amazon_user_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveOrder(FtOrder order) {
        ContentValues values = new ContentValues();
        values.put("p_order_id", order.getP_order_id());
        values.put("user_id", order.getUser_id());
        values.put("product_id", order.getProduct_id());
        values.put("type", order.getType());
        values.put("base_price", order.getBase_price());
        values.put("price", order.getPrice());
        values.put("currency_code", order.getCurrency_code());
        values.put("payload", order.getPayload());
        values.put("channel", order.getChannel());
        values.put("status", order.getStatus());
        values.put("c_order_id", order.getC_order_id());
        values.put("c_original_json", order.getC_original_json());
        values.put("c_token", order.getC_token());
        values.put("amazon_user_id", order.getAmazonUserId());
        // REPLACE deletes a row with the same p_order_id and inserts the new one, so a re-saved
        // order gets a new rowid and moves to the end of the read order.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<FtOrder> selectOrder() {
        // A null where clause selects every row, oldest rowid first.
        return select(null, null);
    }

    public FtOrder selectOrderByPOrderId(String pOrderId) {
        // Android refuses to bind a null argument, so a null id returns null here instead of
        // reaching the query.
        if (pOrderId == null) {
            return null;
        }
        ArrayList<FtOrder> orders = select("p_order_id = ?", new String[]{pOrderId});
        return orders.isEmpty() ? null : orders.get(0);
    }

    public ArrayList<FtOrder> selectOrderByUserId(String userId) {
        // String.valueOf turns a null id into the text "null", which matches only rows holding
        // that text, never rows with a NULL user_id.
        return select("user_id = ?", new String[]{String.valueOf(userId)});
    }

    public ArrayList<FtOrder> selectOrderByProductId(String productId) {
        return select("product_id = ?", new String[]{productId});
    }

    /**
     * Both values pass through String.valueOf, so neither can be null at binding time.
     */
    public ArrayList<FtOrder> selectOrderByUserIdAndProductId(String userId, String productId) {
        return select("user_id = ? AND product_id = ?", new String[]{String.valueOf(userId), String.valueOf(productId)});
    }

    public void updateOrderByPOrderId(String pOrderId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The affected-row count is ignored; an unknown id changes nothing and raises no error.
        getWritableDatabase().update(TABLE, values, "p_order_id = ?", new String[]{pOrderId});
    }

    public void deletePOrderById(String pOrderId) {
        // Deleting an id that is not stored removes nothing and does not fail.
        getWritableDatabase().delete(TABLE, "p_order_id = ?", new String[]{pOrderId});
    }

    private ArrayList<FtOrder> select(String where, String[] args) {
        ArrayList<FtOrder> orders = new ArrayList<>();
        // Ordering by rowid returns insertion order, and try-with-resources closes the cursor even
        // if reading a row throws.
        try (Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                FtOrder order = new FtOrder();
                order.setP_order_id(c.getString(c.getColumnIndexOrThrow("p_order_id")));
                order.setUser_id(c.getString(c.getColumnIndexOrThrow("user_id")));
                order.setProduct_id(c.getString(c.getColumnIndexOrThrow("product_id")));
                order.setType(c.getString(c.getColumnIndexOrThrow("type")));
                // getInt reads a NULL column as 0, so a price that was never stored comes back as
                // 0.
                order.setBase_price(c.getInt(c.getColumnIndexOrThrow("base_price")));
                order.setPrice(c.getInt(c.getColumnIndexOrThrow("price")));
                order.setCurrency_code(c.getString(c.getColumnIndexOrThrow("currency_code")));
                order.setPayload(c.getString(c.getColumnIndexOrThrow("payload")));
                order.setChannel(c.getString(c.getColumnIndexOrThrow("channel")));
                order.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
                order.setC_order_id(c.getString(c.getColumnIndexOrThrow("c_order_id")));
                order.setC_original_json(c.getString(c.getColumnIndexOrThrow("c_original_json")));
                order.setC_token(c.getString(c.getColumnIndexOrThrow("c_token")));
                order.setAmazonUserId(c.getString(c.getColumnIndexOrThrow("amazon_user_id")));
                orders.add(order);
            }
        }
        return orders;
    }
}
