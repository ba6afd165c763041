/*
 * Stores favorite media bundles in a SQLite table named Media and converts between rows and
 * bundles. bundleToContentValues flattens the nested album title, the main artist name and the
 * URIs into text columns. cursorToBundle rebuilds them, reading columns in the order
 * getSelectAllQuery lists them, and normalizes the result. The base class is given the table name
 * and the two action strings.
 */
package com.brivalor.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.FavoriteDatabase;
import com.brivalor.data.MediaBundle;
import com.brivalor.util.StringUtil;

public class FavoriteMediaDatabase extends FavoriteDatabase {

    public FavoriteMediaDatabase(Context context) {
        // Schema version 2: opening a file with an older version runs onUpgrade, which replaces
        // the earlier tables.
        super(context, "favoriteMedias.db", null, 2);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Id is the primary key, so a second favorite with the same Id cannot be stored as a
        // separate row.
        sqLiteDatabase.execSQL(
                "CREATE TABLE Media ( " +
                        "Id TEXT PRIMARY KEY, " +
                        "RatingOnFive REAL, " +
                        "Duration INTEGER, " +
                        "AlbumTitle TEXT, " +
                        "ArtistName TEXT, " +
                        "Review TEXT, " +
                        "ReviewAuthor TEXT, " +
                        "Title TEXT, " +
                        "Uri TEXT, " +
                        "NpeUriStatic TEXT) ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading from version 1 drops the earlier Songs and Stations tables, so favorites saved
        // there are lost; the Media table is then created fresh.
        if (oldVersion < 2) {
            // Delete old tables
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Songs");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Stations");

            // Create the new tables
            onCreate(sqLiteDatabase);
        }
    }


    @Override
    protected String getTableName() {
        return "Media";
    }


    @Override
    public String getActionItemAdded() {
        return "com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED";
    }


    @Override
    public String getActionItemRemoved() {
        return "com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED";
    }


    @Override
    protected String getSelectAllQuery() {
        // The column order here fixes indices 0 to 9 in cursorToBundle, so changing one requires
        // changing the other.
        return "SELECT " +
                "Id, " +
                "RatingOnFive, " +
                "Duration, " +
                "AlbumTitle, " +
                "ArtistName, " +
                "Review, " +
                "ReviewAuthor, " +
                "Title, " +
                "Uri, " +
                "NpeUriStatic" +
                " FROM Media";
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle mediaBundle) {
        // Album title
        Bundle albumBundle = mediaBundle.getBundle("Album");
        // Only the album title is kept; any other album fields are dropped on save.
        String albumTitle = (albumBundle == null) ? null : albumBundle.getString("Title");

        // URI
        Uri uri = mediaBundle.getParcelable("Uri");
        String uriStr = (uri == null) ? null : uri.toString();

        // NPE Uri
        Uri npeUri = mediaBundle.getParcelable("NpeStaticUri");
        String npeUriStr = (npeUri == null) ? null : npeUri.toString();

        // Content values
        ContentValues values = new ContentValues();
        values.put("Id", mediaBundle.getString("Id"));
        // getFloat and getInt return 0 for a missing key, so an absent Rating or Duration is saved
        // as 0 rather than NULL.
        values.put("RatingOnFive", mediaBundle.getFloat("Rating"));
        values.put("Duration", mediaBundle.getInt("Duration"));
        values.put("AlbumTitle", albumTitle);
        values.put("ArtistName", MediaBundle.getMainArtistName(mediaBundle));
        values.put("Review", mediaBundle.getString("Review"));
        values.put("ReviewAuthor", mediaBundle.getString("ReviewAuthor"));
        values.put("Title", mediaBundle.getString("Title"));
        values.put("Uri", uriStr);
        values.put("NpeUriStatic", npeUriStr);

        return values;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle mediaBundle = new Bundle();

        // Indices follow getSelectAllQuery; RatingOnFive comes back under the bundle key Rating.
        putStringInBundle(cursor, 0, mediaBundle, "Id");
        putFloatInBundle(cursor, 1, mediaBundle, "Rating");
        putIntInBundle(cursor, 2, mediaBundle, "Duration");
        // Album title and artist name are rebuilt into their nested bundle shapes, not stored as
        // flat strings.
        putAlbumTitle(cursor, 3, mediaBundle);
        putArtistName(cursor, 4, mediaBundle);
        putStringInBundle(cursor, 5, mediaBundle, "Review");
        putStringInBundle(cursor, 6, mediaBundle, "ReviewAuthor");
        putStringInBundle(cursor, 7, mediaBundle, "Title");
        putUriInBundle(cursor, 8, mediaBundle, "Uri");
        putUriInBundle(cursor, 9, mediaBundle, "NpeStaticUri");

        // Normalize the media bundle
        MediaBundle.normalize(mediaBundle);

        return mediaBundle;
    }


    /**
     * Creates the Album sub-bundle only for a non-empty title, so a NULL or empty column leaves no
     * Album entry; any cursor error is swallowed and the field is left unset.
     */
    private static void putAlbumTitle(Cursor cursor, int columnIdx, Bundle bundle) {
        try {
            String albumTitle = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(albumTitle)) {
                // Bundle for album info
                Bundle albumBundle = bundle.getBundle("Album");

                if (albumBundle == null) {
                    albumBundle = new Bundle();
                    bundle.putBundle("Album", albumBundle);
                }

                // Write the title
                albumBundle.putString("Title", albumTitle);
            }

        } catch (Exception e) {
            // Ignored
        }
    }


    /**
     * Writes the artist through MediaBundle, as the parser does, and skips NULL or empty names; a
     * cursor error leaves the bundle without an artist.
     */
    private static void putArtistName(Cursor cursor, int columnIdx, Bundle bundle) {
        try {
            // Read the artist name from the cursor
            String artistName = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(artistName)) {
                // Compose the artists bundle
                MediaBundle.putMainArtistName(bundle, artistName);
            }

        } catch (Exception e) {
            // Ignored
        }
    }
}
