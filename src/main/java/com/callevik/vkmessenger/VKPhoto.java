/*
 * Holds one photo's fields as public members; getPhotoSrc returns the first non-null URL in the
 * order src_xbig, src_big, src, src_small, falling back to src_small even when it is null.
 */
package com.callevik.vkmessenger;

public class VKPhoto {
	
	public String type;
	public String src;
	public String pid;
	public String aid;
	public String owner_id;
	public String src_small;
	public String src_big;
	public String url;
	public String src_xbig;
	
	public int duration;
	public String performer;
	public String title;
	
	public String getPhotoSrc() {
		return src_xbig != null ? src_xbig : 
			src_big != null ? src_big :
			src != null ? src : src_small;
	}
}
