/*
 * Plain holder for one episode's title, name and url; the three-argument constructor leaves
 * episode at 0.
 */
package com.tordevia.iptv.po;

public class POEpisode {

	public String name;

	public String title;

	public String url;

	public int episode;

	public POEpisode(String title, String name, String url) {
		this.title = title;
		this.url = url;
		this.name = name;
	}
	
	public POEpisode(String title, String name, String url, int episode) {
		this.title = title;
		this.url = url;
		this.name = name;
		this.episode = episode;
	}
	
}
