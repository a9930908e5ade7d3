/*
 * ORMLite row for the iptv_apps table. Only fields marked @DatabaseField are stored, so icon,
 * appIcon and empty live in memory only.
 */
package com.tordevia.iptv.po;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.callador.tv.R;

@DatabaseTable(tableName = "iptv_apps")
public class POApp {

	@DatabaseField(generatedId = true)
	public long _id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String packageName;
	@DatabaseField
	public String apkPath;
	@DatabaseField
	public int position;
	
	public String icon;
	public Drawable appIcon;
	public boolean empty;
	
	public POApp() {}

	/**
	 * Builds a placeholder entry flagged empty and named from a string resource, with no package
	 * or path.
	 */
	public static POApp createEmpty(Context context) {
		POApp o = new POApp();
		o.empty = true;
		o.name = context.getString(R.string.app_add_favorite);
		return o;
	}
	
}
