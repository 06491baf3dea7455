/*
 * Stores download records in the SQLite table download_files and reads them back. One writable
 * database handle is opened in the constructor and used by every query and write until closeDB
 * closes it. queryAll maps each row into a DownloadFileInfo using the column-name constants
 * imported from that class. add inserts the descriptive columns only; the download id and local
 * path are written later, by fileId, through updateDownloadId and updateFilePath. Every write runs
 * in its own transaction.
 */
package com.jallemex.xuegao.db;

import static com.jallemex.xuegao.db.DownloadFileInfo.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;

	/**
	 * Opens, and creates or upgrades if needed, the database right away, so constructing this
	 * class does disk work on the calling thread.
	 */
	public DBManager(Context context) {
		mDBHelper = new DBHelper(context);
		mDB = mDBHelper.getWritableDatabase();
	}

	/**
	 * The other methods need the handle open, so call this only after the last query or update.
	 */
	public void closeDB() {
		mDB.close();
	}

	/**
	 * Returns every stored row in table order, with one fresh object per row, and an empty list
	 * when the table is empty.
	 */
	public List<DownloadFileInfo> queryAll() {
		List<DownloadFileInfo> data = new ArrayList<DownloadFileInfo>();
		// Columns are found by name below, so the column order of SELECT * does not matter.
		Cursor c = mDB.rawQuery("SELECT * FROM download_files", null);
		while (c.moveToNext()) {
			DownloadFileInfo info = new DownloadFileInfo();
			info.fileId = c.getString(c.getColumnIndex(KEY_FILE_ID));
			info.fileName = c.getString(c.getColumnIndex(KEY_FILE_NAME));
			info.fileSize = c.getLong(c.getColumnIndex(KEY_FILE_SIZE));
			info.fileUrl = c.getString(c.getColumnIndex(KEY_FILE_URL));
			info.fileMD5 = c.getString(c.getColumnIndex(KEY_FILE_MD5));
			info.thumbNailUrl = c.getString(c.getColumnIndex(KEY_THUMB_NAIL_URL));
			info.title = c.getString(c.getColumnIndex(KEY_TITLE));
			info.author = c.getString(c.getColumnIndex(KEY_AUTHOR));
			info.publishing = c.getString(c.getColumnIndex(KEY_PUBLISHING));
			info.desc = c.getString(c.getColumnIndex(KEY_DESC));
			info.downloadId = c.getLong(c.getColumnIndex(KEY_DOWNLOAD_ID));
			info.filePath = c.getString(c.getColumnIndex(KEY_FILE_PATH));

			data.add(info);
		}
		c.close();
		return data;
	}

	/**
	 * Performs no duplicate check on fileId, so a second add with the same id stores a second row;
	 * DataManager guards against this before calling.
	 */
	public void add(DownloadFileInfo info) {
		String sql = "INSERT INTO download_files(file_id, file_name, file_size, file_url, file_md5, thumb_nail_url, title, author, publishing, desc) VALUES(?,?,?,?,?,?,?,?,?,?)";
		Object[] bindArgs = { info.fileId, info.fileName, info.fileSize, info.fileUrl, info.fileMD5, info.thumbNailUrl, info.title, info.author, info.publishing, info.desc };

		// Committing requires setTransactionSuccessful before endTransaction, so if execSQL
		// throws, the finally block rolls back the insert.
		mDB.beginTransaction();
		try {
			mDB.execSQL(sql, bindArgs);
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Updates every row whose file_id matches, and changes nothing if no row matches.
	 */
	public void updateFilePath(String fileId, String filePath) {
		mDB.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_FILE_PATH, filePath);
			mDB.update("download_files", cv, KEY_FILE_ID + " = ?", new String[] { fileId });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	public void updateDownloadId(String fileId, long downloadId) {
		mDB.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_DOWNLOAD_ID, downloadId);
			mDB.update("download_files", cv, KEY_FILE_ID + " = ?", new String[] { fileId });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Removes every row with this file_id; an unknown id deletes nothing and raises no error.
	 */
	public void delete(String fileId) {
		mDB.beginTransaction();
		try {
			mDB.delete("download_files", KEY_FILE_ID + " = ?", new String[] { fileId });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Owns the schema; raising DB_VERSION triggers onUpgrade on databases that already exist.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "download_data.db";
		private static final int DB_VERSION = 3;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column names come from the DownloadFileInfo constants, so renaming a constant also
			// renames the column for newly created tables.
			String sql = "CREATE TABLE IF NOT EXISTS download_files(" + 
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					KEY_FILE_ID + " TEXT NOT NULL," + 
					KEY_FILE_NAME + " TEXT NOT NULL," + 
					KEY_FILE_SIZE + " INTEGER," + 
					KEY_FILE_URL + " TEXT NOT NULL," + 
					KEY_FILE_MD5 + " TEXT," + 
					KEY_THUMB_NAIL_URL + " TEXT," + 
					KEY_TITLE + " TEXT NOT NULL," + 
					KEY_AUTHOR + " TEXT," + 
					KEY_PUBLISHING + " TEXT," + 
					KEY_DESC + " TEXT," + 
					KEY_DOWNLOAD_ID + " INTEGER," + 
					KEY_FILE_PATH + " TEXT);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates the table, so all stored download records are lost on any
			// version change.
			String sql = "DROP TABLE IF EXISTS download_files";
			db.execSQL(sql);
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Handles a lower DB_VERSION the same way as an upgrade, so a downgrade also rebuilds
			// an empty table instead of failing.
			String sql = "DROP TABLE IF EXISTS download_files";
			db.execSQL(sql);
			onCreate(db);
		}
	}
}
