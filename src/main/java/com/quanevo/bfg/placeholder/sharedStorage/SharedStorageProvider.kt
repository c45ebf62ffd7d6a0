package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * This app's part of the storage shared by the same-signed apps of the family: rows of key,
 * value and updated (seconds since the epoch, as text). SharedStorage reads every family
 * provider and writes the merged rows back.
 */
class SharedStorageProvider : ContentProvider() {

    companion object staticFields {
        private const val TABLE = "records"
        const val AUTHORITY = "com.quanevo.cc5.SharedStorageProvider"
        const val CONTENT_STR = "content://$AUTHORITY/$TABLE"

        fun fullContentPathFromAuthority(authority: String) = "content://$authority/$TABLE"
    }

    private class Db(context: Context) : SQLiteOpenHelper(context, "shared_storage.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) =
            db.execSQL("CREATE TABLE $TABLE (key TEXT PRIMARY KEY, value TEXT NOT NULL, updated TEXT NOT NULL)")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private lateinit var db: Db

    override fun onCreate(): Boolean {
        db = Db(context!!)
        return true
    }

    /** Columns in the order SharedStorage reads them: value, updated, key. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor =
        db.readableDatabase.query(TABLE, arrayOf("value", "updated", "key"), selection, selectionArgs, null, null, sortOrder)

    /** Inserts the row, or replaces the row of the same key. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val key = values?.getAsString("key") ?: return null
        val row = ContentValues().apply {
            put("key", key)
            put("value", values.getAsString("value") ?: "")
            put("updated", values.getAsString("updated") ?: "")
        }
        db.writableDatabase.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE)
        context?.contentResolver?.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, Uri.encode(key))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE"
}
