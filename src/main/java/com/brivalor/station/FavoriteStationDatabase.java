/*
 * Stores favorite stations as a one-column SQLite table of station Ids and supplies
 * FavoriteDatabase with the table name, select query, broadcast action strings and Bundle/row
 * conversion. Rows are written from a Bundle's "Id" string and read back as Bundles that
 * StationBundle normalizes.
 */
package com.brivalor.station;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.brivalor.FavoriteDatabase;

/**
 * Favorite Stations database implemented using SQLite.
 */
public class FavoriteStationDatabase extends FavoriteDatabase {

    public FavoriteStationDatabase(Context context) {
        // Database file name and schema version 1; onUpgrade compares against this version number.
        super(context, "favoriteStations.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Station ( Id TEXT PRIMARY KEY)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table only for versions below 1, so an upgrade from version 1 or
        // later keeps existing favorites.
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS Station");
            onCreate(db);
        }
    }


    @Override
    protected String getTableName() {
        return "Station";
    }


    @Override
    public String getActionItemAdded() {
        return "com.brivalor.FavoriteStationDatabase.action.STATION_ADDED";
    }


    @Override
    public String getActionItemRemoved() {
        return "com.brivalor.FavoriteStationDatabase.action.STATION_REMOVED";
    }


    @Override
    protected String getSelectAllQuery() {
        return "SELECT Id FROM Station";
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle station) {
        ContentValues values = new ContentValues();
        // Only the "Id" entry is stored; any other keys in the station Bundle are not persisted.
        values.put("Id", station.getString("Id"));
        return values;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle station = new Bundle();
        // Column index 0 is the single Id column that getSelectAllQuery selects.
        putStringInBundle(cursor, 0, station, "Id");
        StationBundle.normalize(station);
        return station;
    }
}
