/*
 * ORMLite row for the iptv_live table that stores a channel's name, vid, url, category, position
 * and icon; title and empty are not stored. The no-argument constructor lets ORMLite build rows
 * when reading.
 */
package com.tordevia.iptv.po;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.callador.tv.R;

@DatabaseTable(tableName = "iptv_live")
public class POLive {

	@DatabaseField(generatedId = true)
	public long _id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String vid;
	@DatabaseField
	public String url;
	@DatabaseField
	public String category;
	@DatabaseField
	public int position;
	@DatabaseField
	public String icon;
	
	public String title;

	public boolean empty;

	public POLive() {
	}
	

	public POLive(String name, String vid) {
		this.name = name;
		this.vid = vid;
	}

	/**
	 * Placeholder entry flagged empty and named from a string resource.
	 */
	public static POLive createEmpty(Context context) {
		POLive o = new POLive();
		o.empty = true;
		o.name = context.getString(R.string.live_channel_favorite_add);
		return o;
	}

}
