/*
 * Stores the ids of favourite mods in a one-column SQLite table. The id is the primary key, so
 * adds are idempotent. Every call goes through the helper's getReadableDatabase or
 * getWritableDatabase, and none caches results.
 */
package com.solritix.lucky.block.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The ids of the favourite mods. */
public class DBReader extends SQLiteOpenHelper {
    public DBReader(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A primary key on id keeps each mod in the table at most once.
        db.execSQL("CREATE TABLE favorites (id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The array is sized from getCount and filled in cursor order; an empty table gives an empty
     * array, never null.
     */
    public String[] viewFavoriteModsAndMaps() {
        Cursor cursor = getReadableDatabase().query("favorites", new String[]{"id"}, null, null, null, null, null);
        String[] ids = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getString(0);
        }
        cursor.close();
        return ids;
    }

    public void addModsAndMaps(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        // CONFLICT_IGNORE turns a repeated add of the same id into a no-op instead of a constraint
        // error.
        getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteModsAndMaps(String id) {
        // Deleting an id that is not stored changes nothing.
        getWritableDatabase().delete("favorites", "id = ?", new String[]{id});
    }
}
