/*
 * Loads user photos into ImageViews through two cache levels: an in-memory map of bitmaps bounded
 * by a byte count and evicted least recently used first, and files on external storage named by
 * the URL's hash code. setImage and setComplexImage check memory first. On a miss, a pooled worker
 * thread reads disk or downloads, optionally scales, crops and rounds the bitmap, caches it, and
 * posts it to a Handler made on the calling thread, which applies it only if the view's tag still
 * matches. Group chat avatars are composed from up to four member photos on a 100 by 100 canvas.
 * init must run once before loading, since it sets the context, cache directory and default image.
 */
package com.callevik.vkmessenger.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class ImageCache {
	
	/**
	 * Kept equal to the sum of getSizeInBytes over the map's values. addBitmapToCache raises it,
	 * and it drops when an entry is replaced or evicted.
	 */
	private long size = 0; //current allocated size
	/**
	 * A 100 by 100 ARGB_8888 bitmap takes 40,000 bytes, so about 75 of them fit before eviction
	 * starts.
	 */
	private long limit = 3000000; //max memory in bytes
	private static ImageCache instance;
	private Context context;
	/**
	 * Static and set by init; every disk cache file sits directly in this directory.
	 */
	private static String imagePath;
	
	/**
	 * The third argument turns on access order: both get and put move a key to the end, so
	 * iteration starts at the least recently used entry.
	 */
	private Map<String, Bitmap> imageCache = Collections.synchronizedMap(
					new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//lastUsed ordered
	private HttpClient httpClient;
	private final int defaultRaduis = 11;
	/**
	 * Returned by biuldComplexBitmap when a chat has no users. It is null until init runs.
	 */
	private Bitmap defaultImage;
	
	public void init(Context context){
		this.context = context;
		imagePath = Environment.getExternalStorageDirectory() + "/VKM/imageCache/";
		File path = new File(imagePath);
		defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_nophoto);
        if(!path.exists() ){
            // Failure is only logged. Later downloads then fail to open their file, and
            // getBitmapFromWeb returns null.
            if(!path.mkdirs()){
                Log.d("VKM", "failed to create directory");
            }
        }
	}
	
	private ImageCache() {
		settingHttpClient();
	}

	/**
	 * One client is shared by all executor threads, hence the thread-safe connection manager. Up
	 * to 100 connections are allowed in total and to each host. Only the http scheme on port 80 is
	 * registered.
	 */
	private void settingHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, 
                schemeRegistry);
        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnPerRoute connPerRoute = new ConnPerRouteBean(100);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        httpClient = new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Removes the cache directory itself as well, so only the next init call makes it exist again.
	 * The in-memory map is left untouched.
	 */
	public void clearData(){
		File path = new File(imagePath);
		deleteDirectory(path);
	}
	
    /**
     * Depth first, because a directory can only be deleted once it is empty. The result tells
     * whether the given path itself was removed.
     */
    private boolean deleteDirectory(File path) {
        if(path.exists()) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        return(path.delete());
    }

	 /**
	  * Synchronized so that two threads asking at once cannot create two instances.
	  */
	 public static synchronized ImageCache getInstance(){
		 if (instance == null) {
			 instance = new ImageCache();
		 }
		 return instance;
	 }
	
	public void setImage(final ImageView pic, final String url){
		setImage(pic, url, -1);
	}
	
	public void setImage(final ImageView pic, final String url, int width){
		setImage(pic, url, width, false);
	}

	public void setImage(final ImageView pic, final String url, int width, int radius){
		setImage(pic, url, width, false, radius);
	}
	
	public void setImage(final ImageView pic, final String url, int width, boolean internal){
		setImage(pic, url, width, internal, -1);
	}
	
	public void setImage(final ImageView pic, final String url, int width, boolean internal, int radius){
		setImage(pic, url, width, internal, radius, true);
	}
	
	/**
	 * Shorter overloads pass width -1 (no resizing), internal false (download from the web),
	 * radius -1 (no rounding) and squared true. A null url shows the placeholder at once without
	 * starting any work.
	 */
	public void setImage(final ImageView pic, final String url, int width, boolean internal, int radius, boolean squared){
		if(url == null){
			pic.setImageResource(R.drawable.contact_nophoto);
			return;
		}
		Bitmap bitmap = getBitmapFromCache(url);
		if(bitmap == null){
			asyncImageLoad(pic, url, width, internal, radius, squared);
		}
		else{
			pic.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * uids is the key both in memory and in the view tag. chatUsers only supplies the member
	 * photos to draw when the key is not cached.
	 */
	public void setComplexImage(final ImageView pic, final String uids, final HashMap<Integer, VKUser> chatUsers, final int radius){
		Bitmap bitmap = getBitmapFromCache(uids);
		if(bitmap == null){
			asyncComplexImageLoad(pic, uids, chatUsers, radius);
		}
		else{
			pic.setImageBitmap(bitmap);
		}
	}
	
	private void asyncImageLoad(final ImageView pic, final String url, final int width, final boolean internal, final int radius, final boolean squared) {
		// A Handler built here is bound to the calling thread's looper, so handleMessage runs on
		// that thread. This is normally the UI thread that may touch the view.
		final Handler handler = pic == null?null:new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			// If the view was reused for another url while this load ran, the stale bitmap is
    			// dropped.
    			if(pic.getTag().equals(url)){
	            	if(msg.obj != null){
	            		pic.setImageBitmap((Bitmap)msg.obj);
	            	}
    			}
            }
    	};
    	if(pic != null){
    		// Set before the work starts, so a later request on the same view takes over and
    		// earlier results fail the tag check.
    		pic.setTag(url);
    	}
    	executor.execute(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				Bitmap bitmap;
				// With internal set, url is read as a local file path rather than downloaded.
				if(internal){
					bitmap = getBitmapFromDiskStorage(url, width);
				}
				else{
					bitmap = getBitmapFromWeb(url, width);
				}
				// The placeholder is neither cached nor sent to the handler, so the view keeps
				// what it showed before.
				if(bitmap == null){
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_nophoto);
                    msg.obj = bitmap;
				}
				else{
					if(width != -1 && squared){
						if(bitmap.getWidth() > width){
							// Example: a 200 by 400 image with width 100 has f 0.5, so it scales
							// to 100 by 200. Then it is cropped from y 50 to 100 by 100.
							float f = (float)bitmap.getWidth() / (float)bitmap.getHeight();
							Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, (int) (width/f), false);
							bitmap.recycle();
							bitmap = resized;
						}
						if(bitmap.getHeight() > width){
							// The crop is as tall as the bitmap is wide, so a narrower image gives
							// a square of its own width.
							Bitmap cropped = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()-width)/2, 
									bitmap.getWidth(), bitmap.getWidth());
							bitmap.recycle();
							bitmap = cropped;
						}
					}
					if(radius != -1){
						bitmap = roundCorners(bitmap, radius);
					}
					// Cached even when pic is null, so passing no view serves as a preload.
					addBitmapToCache(bitmap, url);
					if(handler != null){
	                    msg.obj = bitmap;
	                    handler.sendMessage(msg);
					}
				}
			}
    	});
	}

    /**
     * The source is not recycled. The caller keeps both bitmaps.
     */
    private Bitmap roundCorners(Bitmap source, int radius){
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Starts fully transparent, so pixels outside the rounded rectangle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, cutting off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    /**
     * With chatUsers null nothing is loaded, yet the tag is still changed.
     */
    private void asyncComplexImageLoad(final ImageView pic, final String uids, final HashMap<Integer, VKUser> chatUsers, final int radius) {
        final Handler handler = pic == null?null:new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(pic.getTag().equals(uids)){
                    if(msg.obj != null){
                        pic.setImageBitmap((Bitmap)msg.obj);
                    }
                }
            }
        };
        if(pic != null){
            pic.setTag(uids);
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap;
                if(chatUsers != null){
                    bitmap = biuldComplexBitmap(chatUsers);
                    if(radius != -1){
                        bitmap = roundCorners(bitmap, radius);
                    }
                    addBitmapToCache(bitmap, uids);
                    if(handler != null){
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Starts a new thread whenever all existing ones are busy and reuses idle ones. Field
     * initializers run before the constructor body, so this is ready once the instance exists.
     */
    Executor executor = Executors.newCachedThreadPool();
	
	/**
	 * Runs on the caller's thread, including the downloads. Chats are cached under chat_active and
	 * users under their photo url, both rounded with radius 9. An error on one dialog is swallowed
	 * so the rest still load.
	 */
	public void preCacheUsers(ArrayList<VKDialog> baseDialogs){
		Bitmap b;
        for(VKDialog d : baseDialogs){
        	if(d.chat_id != 0){
        		try{
        			b = biuldComplexBitmap(d.chatUsers);
        			if(b != null){
        				addBitmapToCache(roundCorners(b, 9), d.chat_active);
        			}
        		}
        		catch (Exception ex){
        		}
        	}
        	else if(d.user != null){
        		try {
        			b = getBitmapFromWeb(d.user.photo_medium_rec, -1);
        			if(b != null){
        				addBitmapToCache(roundCorners(b, 9), d.user.photo_medium_rec);
        			}
				} catch (Exception e) {
				}
        	}
        }
	}
	
	public Bitmap getBitmapFromCache(String url){
		Bitmap b = null;
		try{
			// containsKey is checked first, so an absent key gives null without an insert. Through
			// access order, get also marks the entry as most recently used.
			b = !imageCache.containsKey(url) ? null : imageCache.get(url);
		}
		catch (NullPointerException ex){}
		return b;
	}

	private Bitmap getBitmapFromWeb(String url, int width) {
		// Disk is tried first; the file name is the decimal hash code of the url.
		String path = imagePath + url.hashCode();
		Bitmap temp = getBitmapFromDiskStorage(path, width);
		if(temp == null){
        	File file = new File(path);
            Log.d("VKM", "get bitmap from web: " + url);
            InputStream is = null;
            OutputStream os = null;
            try {
            	HttpGet request = new HttpGet(url);
                HttpResponse response = httpClient.execute(request);
                is = response.getEntity().getContent();
                os = new FileOutputStream(file);
                copyStream(is, os);
                os.close();
                is.close();
                // Decoding the written file, rather than the stream, applies the width sampling
                // just as for a disk hit.
                temp = getBitmapFromDiskStorage(path, width);
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	temp = null;
            	// A partly written file would later be decoded as a broken image.
            	file.delete();
            }
            finally {
            	try {
            		if (os != null)
            			os.close();
            		if (is != null)
            			is.close();
            	} catch (Exception e) {
            	}
            }
		}
		return temp;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Errors are logged and passed on, and neither
	 * stream is closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
	    try
	    {
	        final int buffer_size=1024;
	        byte[] bytes=new byte[buffer_size];
	        while(true)
	        {
		          int count=is.read(bytes, 0, buffer_size);
		          if(count==-1)
		              break;
		          os.write(bytes, 0, count);
	        }
	    }
	    catch(IOException ex){ex.printStackTrace(); throw ex;}
	}

	private Bitmap getBitmapFromDiskStorage(String path, int width) {
		Bitmap result = null;
		try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions, second decodes with the chosen sample size. A
            // missing or undecodable file yields null.
            if(width != -1) {
                options.inJustDecodeBounds = true;
                result = BitmapFactory.decodeFile(path, options);
                // Example: a 400 by 300 file with width 100 gives f 1.333 and a wanted height of
                // 75. calculateInSampleSize then returns 4.
                float f = (float) options.outWidth / (float) options.outHeight;
                options.inSampleSize = calculateInSampleSize(options, width, (int)(width / f));
                options.inJustDecodeBounds = false;
            }
            result = BitmapFactory.decodeFile(path, options);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	
    /**
     * Uses the ratio of the shorter side. For 400 by 300 against 100 by 75, height is smaller, so
     * round(300 / 75) is 4. An image already within bounds keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / reqHeight);
            } else {
                inSampleSize = Math.round((float)width / reqWidth);
            }
        }
        return inSampleSize;
    }
	
	
	/**
	 * Synchronized on this instance, so the size bookkeeping and eviction of two workers cannot
	 * interleave. Errors, such as running out of memory, are printed and the bitmap is simply not
	 * kept.
	 */
	private synchronized void addBitmapToCache(Bitmap bitmap, String url) {
		try{
	        // On replacement, the old bitmap's bytes are taken off first, so size counts each key
	        // once.
	        if(imageCache.containsKey(url))
	        	size -= getSizeInBytes(imageCache.get(url));
	        imageCache.put(url, bitmap);
	        size += getSizeInBytes(bitmap);
	        checkSize();
		}
		catch (Throwable t){
			t.printStackTrace();
		}
    }
    
    private void checkSize() {
        if(size > limit){
            // The map's own lock, which its get takes too, since get reorders the entries.
            synchronized (imageCache) {
                // Because of access order, entries are removed from least recently used until size
                // is back within limit.
                Iterator<Map.Entry<String, Bitmap>> iter = imageCache.entrySet().iterator();        //least recently accessed item will be the first one iterated  
                while(iter.hasNext()){
                    Map.Entry<String, Bitmap> entry = iter.next();
                    size -= getSizeInBytes(entry.getValue());
                    iter.remove();
                    if(size <= limit)
                        break;
                }
            }
        }
    }
    
    long getSizeInBytes(Bitmap bitmap) {
        if(bitmap == null)
            return 0;
        // Example: 100 by 100 in ARGB_8888 has 400 row bytes, so 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    
    /**
     * Photos are downloaded synchronously on the calling thread. Slots go in HashMap iteration
     * order, so which member lands where is not fixed.
     */
    private Bitmap biuldComplexBitmap(HashMap<Integer, VKUser> chatUsers) {
    	if(chatUsers == null || chatUsers.size() == 0){
    		return defaultImage;
    	}
		// Fixed 100 by 100 canvas, so halfside is 50 and quadrants start at 0 and 50.
		Bitmap res = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    	int halfside = res.getWidth()/2;
    	int side = res.getWidth();
        Bitmap picture, scaled;
        int num = 0;
        Canvas cv = new Canvas(res);
        for(Map.Entry<Integer, VKUser> e : chatUsers.entrySet()){
        	if(e.getValue() != null && e.getValue().photo_medium_rec != null){
		        picture = getBitmapFromWeb(e.getValue().photo_medium_rec, -1);
		        if(picture != null){
			        // Layouts: one user fills the canvas. Two users are two 50 by 100 halves side
			        // by side. Three users are 50 by 50 at top left, a half at the right and 50 by
			        // 50 at bottom left. Four or more fill the four quadrants.
			        if(chatUsers.size() == 1){
			        	scaled = Bitmap.createScaledBitmap(picture, side, side, false);
			        }
			        else if(chatUsers.size() == 2){
			        	scaled = getCroppedChatBitmap(picture, side);
			        }
			        else if(chatUsers.size() == 3){
			        	if(num == 1){
			        		scaled = getCroppedChatBitmap(picture, side);
			        	}
			        	else{
			        		scaled = Bitmap.createScaledBitmap(picture, halfside, halfside, false);
			        	}
			        }
			        else{
			        	scaled = Bitmap.createScaledBitmap(picture, halfside, halfside, false);
			        }
			        switch(num){
			        case 0: if(scaled != null) cv.drawBitmap(scaled, 0, 0, null); break;
			        case 1: if (scaled != null) cv.drawBitmap(scaled, halfside, 0, null); break;
			        case 2: if(scaled != null) cv.drawBitmap(scaled, 0, halfside, null); break;
			        case 3: if(scaled != null) cv.drawBitmap(scaled, halfside, halfside, null); break;
			        }
                    if(scaled != null){
                        scaled.recycle();
                    }
			        // Stops after the fourth drawn slot, so members beyond four are not shown.
			        if(num == 3){
			        	break;
			        }
			        // Only members whose photo was obtained advance the slot. A member without a
			        // photo leaves no gap.
			        num++;
		        }
        	}
        }
        return res;
    }
    
    /**
     * Takes a 50 wide, 100 tall column starting at x 25, counted in source pixels. A source
     * narrower than 75 or shorter than 100 makes createBitmap throw, so null is returned and that
     * slot is left blank.
     */
    private Bitmap getCroppedChatBitmap(Bitmap source, int side){
    	Bitmap result;
    	try{
	    	Bitmap cut = Bitmap.createBitmap(source, side/4, 0, side/2, side);
	    	// cut is already 50 by 100 when side is 100, so this scaling keeps its size.
	    	result = Bitmap.createScaledBitmap(cut, side/2, side, true);
            cut.recycle();
    	}
    	catch (Exception ex){
    		result = null;
    	}
    	return result;
    }
    
}
