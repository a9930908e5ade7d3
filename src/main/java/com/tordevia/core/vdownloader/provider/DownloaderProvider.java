/*
 * ContentProvider over a single SQLite table of download tasks. Each operation maps CONTENT_URI or
 * CONTENT_URI/<id> onto the table, with where and whereArgs adding an _id filter for single-row
 * URIs. Every change notifies observers of the URI that was passed in, and query registers its
 * cursor on its own URI so it reloads on those notices. A schema version change drops the table
 * along with every task in it.
 */
package com.tordevia.core.vdownloader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevia.core.vdownloader.VDownloaderConfigHelper;

import java.io.File;

/**
 * 下载任务表。CONTENT_URI为整表,CONTENT_URI/#为单行
 * status: 0 完成, 1 下载中, 2 停止, 3 错误, 4 等待
 */
public class DownloaderProvider extends ContentProvider {

	private static final String TABLE = "downloads";

	public static final Uri CONTENT_URI = Uri.parse("content://" + VDownloaderConfigHelper.AUTHORITY + "/" + TABLE);

	/**
	 * 默认下载目录
	 */
	public static final String DOWLADER_ROOT = Environment.getExternalStorageDirectory().getPath() + "/VDownloader";

	private DatabaseHelper mHelper;

	/**
	 * Creates the folder and any missing parents; does nothing when it already exists.
	 */
	public static void ensureDownloaderRoot() {
		File root = new File(DOWLADER_ROOT);
		if (!root.exists()) {
			root.mkdirs();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Database file downloader.db at schema version 1; a higher version runs onUpgrade.
			super(context, "downloader.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 新行在排队前为等待(4)
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, thumb TEXT, url TEXT, _data TEXT, _directory TEXT, external_id INTEGER, ext1 INTEGER, status INTEGER DEFAULT 4, percent INTEGER DEFAULT 0, download_rate INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards every stored task and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * 单行URI时条件前加上_id=?
	 */
	private static String where(Uri uri, String selection) {
		// "downloads" has one path segment and "downloads/7" has two; with two, the last one is
		// the row id.
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		// For ".../downloads/7" with selection "status=?" this gives "_id=? AND (status=?)"; the
		// parentheses stop an OR in the selection from escaping the id filter.
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/**
	 * 单行URI时id作为第一个参数
	 */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// For the same example the arguments become "7" followed by the caller's arguments in
		// order.
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// One segment gives a dir type and two give an item type, both ending in
		// AUTHORITY.downloads.
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + VDownloaderConfigHelper.AUTHORITY + "." + TABLE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any id in the URI is ignored and a new row is always added; -1 from insert means
		// failure, which returns null without notifying.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// 服务对开始(100)等报告也会以空值更新,此时没有要改的列
		if (values == null || values.size() == 0) {
			return 0;
		}
		int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
