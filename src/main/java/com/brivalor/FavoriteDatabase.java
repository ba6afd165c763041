/*
 * Stores user favorites in one SQLite table keyed by an Id column, leaving the table name, the
 * row/Bundle conversion and the select-all query to subclasses. Each public operation opens the
 * database, runs one statement and closes it again, so calls do not share an open handle.
 * Successful adds and removes are announced through a local broadcast carrying a favorited flag
 * and the item Bundle, with action names also supplied by the subclass. The Context kept from the
 * constructor is used for those broadcasts until release clears it.
 */
package com.brivalor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base class to manage a local SQLite database containing favorites marked by the user.
 */
public abstract class FavoriteDatabase extends SQLiteOpenHelper {
    /**
     * Set by the constructor and cleared by release, for this instance only.
     */
    protected Context mContext = null;
    /**
     * Built once, while the instance is being constructed, from whatever getTableName() returns at
     * that point.
     */
    private final String QUERY_SELECT_ALL_IDS = "SELECT Id FROM " + getTableName();


    public FavoriteDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }


    /**
     * Closes the helper's database and drops the Context that the add and remove broadcasts are
     * sent through.
     */
    public void release() {
        this.close();
        mContext = null;
    }


    public boolean addFavorite(Bundle item) {
        boolean itemAdded = false;

        if (item != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = bundleToContentValues(item);

            // Checks if it was inserted
            long modifiedRowId = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.close();
            // insertWithOnConflict returns -1 when no row was inserted, which with CONFLICT_IGNORE
            // includes a conflicting row, so re-adding an existing favorite reports false and
            // sends no broadcast.
            itemAdded = (modifiedRowId != -1);

            if (itemAdded) {
                Intent i = new Intent();
                i.setAction(getActionItemAdded());
                i.putExtra("com.brivalor.extra.boolean.favorited", true);
                i.putExtra("com.brivalor.extra.Bundle", item);
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(i);
            }
        }

        return itemAdded;
    }


    public boolean removeFavorite(Bundle item) {
        boolean itemRemove = false;

        if (item == null) {
            itemRemove = false;
        } else {
            String id = item.getString("Id");
            // An item without an Id cannot match a row, so it is rejected without opening the
            // database.
            if (StringUtil.isNullOrEmpty(id)) {
                itemRemove = false;
            } else {
                SQLiteDatabase db = this.getWritableDatabase();

                // Removes the item from the database
                int modifiedRowCount = db.delete(getTableName(), "Id=?", new String[] { id });
                db.close();

                // delete returns the number of rows removed; the broadcast fires only when at
                // least one row went.
                itemRemove = (modifiedRowCount > 0);
                if (itemRemove) {
                    Intent i = new Intent();
                    i.setAction(this.getActionItemRemoved());
                    i.putExtra("com.brivalor.extra.boolean.favorited", false);
                    i.putExtra("com.brivalor.extra.Bundle", item);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                }
            }
        }

        return itemRemove;
    }


    public ArrayList<Bundle> getAllFavorites() {
        ArrayList<Bundle> favorites = new ArrayList<Bundle>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(getSelectAllQuery(), null);

            // moveToFirst is false for an empty result, giving an empty list; otherwise
            // cursorToBundle is called once per row with the cursor positioned on that row.
            if (cursor.moveToFirst()) {
                do {
                    Bundle item = cursorToBundle(cursor);
                    favorites.add(item);
                } while (cursor.moveToNext());
            }

        } finally {
            // Closing in finally releases the cursor and database even if the query or a subclass
            // conversion throws.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return favorites;
    }


    public HashSet<String> getAllFavoriteIds() {
        HashSet<String> ids = new HashSet<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(QUERY_SELECT_ALL_IDS, null);
            if (cursor.moveToFirst()) {
                do {
                    // A row whose value cannot be read is skipped rather than ending the scan; the
                    // set also folds duplicate ids into one entry.
                    try {
                        String id = cursor.getString(0);
                        ids.add(id);
                    } catch (Exception e) {
                        // Do nothing
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return ids;
    }


    public boolean isFavorite(Bundle item) {
        boolean isFavorite = false;

        // A null item counts as not favorite; otherwise the answer rests on its Id string alone.
        if (item == null) {
            isFavorite = false;
        } else {
            String id = item.getString("Id");
            isFavorite = isFavorite(id);
        }

        return isFavorite;
    }


    public boolean isFavorite(String id) {
        boolean isFavorite = false;
        if (!StringUtil.isNullOrEmpty(id)) {
            Cursor cursor = null;
            SQLiteDatabase db = this.getReadableDatabase();

            try {
                // The id is bound as a query parameter; any returned row means the id is stored.
                cursor = db.rawQuery("SELECT 1 FROM " + getTableName() + " WHERE Id=?", new String[] { id });
                isFavorite = (cursor.getCount() > 0);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        return isFavorite;
    }


    protected Context getContext() {
        return mContext;
    }


    /**
     * Copies a column into the bundle only when it is a non-empty string; a read error leaves the
     * bundle unchanged, so the key is simply absent.
     */
    protected static void putStringInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            String value = cursor.getString(columnIdx);
            if (!StringUtil.isNullOrEmpty(value)) {
                bundle.putString(bundleKey, value);
            }
        } catch (Exception e) {
            // Do nothing on error
        }
    }


    /**
     * Same rule as putStringInBundle, with the stored text parsed into a Uri.
     */
    protected static void putUriInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            String value = cursor.getString(columnIdx);
            if (!StringUtil.isNullOrEmpty(value)) {
                bundle.putParcelable(bundleKey, Uri.parse(value));
            }
        } catch (Exception e) {
            // Do nothing on error
        }
    }


    /**
     * Unlike the string helpers there is no emptiness check, so the key is written whenever getInt
     * succeeds.
     */
    protected static void putIntInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            int value = cursor.getInt(columnIdx);
            bundle.putInt(bundleKey, value);
        } catch (Exception e) {
            // Do nothing on error
        }
    }


    protected static void putFloatInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            float value = cursor.getFloat(columnIdx);
            bundle.putFloat(bundleKey, value);
        } catch (Exception e) {
            // Do nothing on error
        }
    }


    /**
     * Used by addFavorite to build the inserted row from an item Bundle.
     */
    protected abstract ContentValues bundleToContentValues(Bundle item);


    /**
     * Called from getAllFavorites with the cursor already on the row to convert.
     */
    protected abstract Bundle cursorToBundle(Cursor cursor);


    /**
     * Raw SQL run without arguments by getAllFavorites; its columns must match what cursorToBundle
     * reads.
     */
    protected abstract String getSelectAllQuery();


    protected abstract String getTableName();


    /**
     * Action of the broadcast sent after a successful insert.
     */
    public abstract String getActionItemAdded();


    /**
     * Action of the broadcast sent after a delete that removed at least one row.
     */
    public abstract String getActionItemRemoved();
}
