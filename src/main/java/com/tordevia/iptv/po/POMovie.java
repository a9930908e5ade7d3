/*
 * Movie record that ORMLite can store in iptv_movies. Only vid, the two names, url, category and
 * thumbnail are columns; the descriptive, episode and platform fields stay in memory. Because it
 * is Serializable, every non-transient field, including the platform list, must be serializable
 * too.
 */
package com.tordevia.iptv.po;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

@DatabaseTable(tableName = "iptv_movies")
public class POMovie implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int CATEGORY_ZONGYI = 20;
	public static final int CATEGORY_EDU = 22;
	public static final int CATEGORY_BOOK = 24;
	public static final int CATEGORY_CARTOON = 12;
	public static final int CATEGORY_MOVIE = 14;
	public static final int CATEGORY_TV = 15;

	@DatabaseField(generatedId = true)
	public long _id;

	@DatabaseField
	public String vid;
	@DatabaseField
	public String cname;
	@DatabaseField
	public String ename;
	@DatabaseField
	public String url;
	@DatabaseField
	public String category;
	@DatabaseField
	public String thumbnail;

	public String alias;
	public String country;
	public String director;
	public String duration;
	public String kind;
	public String actor;
	public String contents;
	public String writer;

	public String promotion_app_img;
	public String play_thumbnail;

	public int episodes;
	public int id;
	public int catalog_id;
	public int last_playlink_episode;

	public ArrayList<POPlatform> platform;

	/**
	 * Starts at -1, which is not a valid list index.
	 */
	public int platform_index = -1;

	public String key;

	public POMovie() {
	}

	/**
	 * Copies eight JSON keys into fields. A missing key yields "" through optString, and every
	 * other field keeps its default: ints are 0 and platform is null.
	 */
	public POMovie(JSONObject item) {
		this.cname = item.optString("zhname");
		this.ename = item.optString("enname");
		this.kind = item.optString("genre");
		this.actor = item.optString("stars");
		this.contents = item.optString("summary");
		this.thumbnail = item.optString("poster");
		this.url = item.optString("url");
		this.category = item.optString("type");
	}
}
