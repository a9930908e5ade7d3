/*
 * ORMLite helper for the iptv.db database at schema version 3, holding the POApp and POLive
 * tables. The platform calls onCreate for a new database and onUpgrade when the stored version
 * differs. The no-argument constructors take their context from CoreApplication.getContext().
 */
package com.tordevia.iptv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tordevia.core.CoreApplication;
import com.tordevia.core.log.Logger;
import com.tordevia.iptv.po.POApp;
import com.tordevia.iptv.po.POLive;

import java.sql.SQLException;

public class SQLiteHelperOrm extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "iptv.db";
	private static final int DATABASE_VERSION = 3;

	public SQLiteHelperOrm(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public SQLiteHelperOrm() {
		super(CoreApplication.getContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public SQLiteHelperOrm(String databaseName, int databaseVersion) {
		super(CoreApplication.getContext(), databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, POApp.class);
			TableUtils.createTable(connectionSource, POLive.class);
		} catch (SQLException exception) {
			Logger.e(exception);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Every upgrade, whatever the old version, drops both tables and recreates them empty,
			// so stored apps and channels are lost. The true flag ignores a missing table. Raising
			// DATABASE_VERSION triggers this path.
			TableUtils.dropTable(connectionSource, POApp.class, true);
			TableUtils.dropTable(connectionSource, POLive.class, true);
			this.onCreate(sqliteDatabase, connectionSource);
		} catch (SQLException exception) {
			Logger.e(exception);
		}
	}
}
