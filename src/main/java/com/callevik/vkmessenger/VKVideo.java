/*
 * Plain data holder that keeps a video item's fields as public members, with no methods; URLs are
 * stored as strings and files as a VKFile.
 */
package com.callevik.vkmessenger;

public class VKVideo {
	
	public int vid;
	public int owner_id;
	public long date;
	public String title;
	public String description;
	public int duration;
	public int views;
	public String src;
	public String image;
	public String url;
	public String aid;
	public String pid;
	public String src_big;
	public String image_big;
	public String image_small;
	public String type;
	public String performer;
	public VKFile files;
}
