/*
 * Keeps one SQLite row per download model, keyed by id. insert writes every column; update
 * rewrites only the columns that change (sizes, state, md5, error) through toValues; delete
 * removes the row. selectAll rebuilds the models in insertion order. It reads columns by position,
 * so it depends on the column order in onCreate. Rebuilt models are bound to the DownloadManager
 * that XTOL holds at that moment, and any saved as running or waiting come back stopped.
 */
package com.dx.download.multiplex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dx.xtol.DK.XTOL;

import java.util.Vector;

/**
 * Keeps a row per download model, so that the downloads come back after a restart.
 */
public class DownloadModelProvider extends SQLiteOpenHelper {

    private static final String TABLE = "download";

    public DownloadModelProvider(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes that selectAll reads; UNIQUE on id makes a
        // second insert with the same id fail, and SQLiteDatabase.insert then returns -1 instead
        // of throwing.
        db.execSQL("CREATE TABLE download (id INTEGER UNIQUE, url TEXT, save_path TEXT, tmp_name TEXT,"
                + " file_size INTEGER, done_size INTEGER, state INTEGER, priority INTEGER, cfg_md5 TEXT, error_msg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(DownloadModel model) {
        // Starts from toValues and adds the columns that never change after insert.
        ContentValues values = toValues(model);
        values.put("id", model.getId());
        values.put("url", model.downloadUrl);
        values.put("save_path", model.savePath);
        values.put("tmp_name", model.fileNameTmp);
        values.put("priority", model.priority);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void update(DownloadModel model) {
        // Matches by id as text; with no matching row nothing is written and no row is added.
        getWritableDatabase().update(TABLE, toValues(model), "id = ?", new String[]{String.valueOf(model.getId())});
    }

    public void delete(DownloadModel model) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(model.getId())});
    }

    /**
     * @return the saved models, in the order they were added
     */
    public Vector<DownloadModel> selectAll() {
        Vector<DownloadModel> models = new Vector<DownloadModel>();
        // A null projection returns all columns in table order: 0 id, 1 url, 2 save_path, 3
        // tmp_name, 4 file_size, 5 done_size, 6 state, 7 priority, 8 cfg_md5, 9 error_msg.
        // Ordering by rowid follows the order of insertion.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                DownloadModel model = new DownloadModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), (byte) cursor.getInt(7), XTOL.getDownloadManager());
                model.downloadedSize = cursor.getLong(5);
                model.state = cursor.getInt(6);
                if (model.isRun() || model.isWait()) {
                    model.state = DownloadModel.STATE_STOPPED; // the program ended without stopping it
                }
                model.cfgFileMD5 = cursor.getString(8);
                model.errorMsg = cursor.getString(9);
                models.add(model);
            }
        } finally {
            // The cursor is closed even if building a model throws.
            cursor.close();
        }
        return models;
    }

    private ContentValues toValues(DownloadModel model) {
        ContentValues values = new ContentValues();
        values.put("file_size", model.fileSize);
        values.put("done_size", model.downloadedSize);
        values.put("state", model.getState());
        values.put("cfg_md5", model.cfgFileMD5);
        values.put("error_msg", model.getErrorMsg());
        return values;
    }
}
