/*
 * Serializable item built from JSON; a missing count reads as 0 and a missing string reads as "".
 */
package com.tordevia.iptv.po;

import java.io.Serializable;

import org.json.JSONObject;

public class POPlatform implements Serializable {

	public int count;
	
	public String title;
	
	public String name;
	
	public POPlatform() {
	}

	public POPlatform(JSONObject item) {
		this.count = item.optInt("count");
		this.title = item.optString("title");
		this.name = item.optString("name");
	}

}
