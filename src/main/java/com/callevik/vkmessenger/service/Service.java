/*
 * Builds signed GET requests to the VK API, sends them through one shared pooled HTTP client, and
 * returns the JSON response as a reader positioned inside the top-level object. All state is
 * static. init stores the token, secret and user id and builds the client, so it has to run before
 * any callMethod, since httpClient stays null until then. Failures reach the caller through the
 * what field of the passed Message, and execute runs work on a shared cached thread pool.
 */
package com.callevik.vkmessenger.service;

import android.os.Message;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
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
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public abstract class Service {

	/**
	 * Set by init and readable by subclasses.
	 */
	protected static int user_id;
	
	/**
	 * callMethod writes these into Message.what on network failures; callers treat a what of zero
	 * as no recorded error.
	 */
	public final static int ERROR_IO = -1;
	public final static int ERROR_NO_INTERNET = -2;
	
	private static String token;
	private static String secret;
	private static HttpClient httpClient = null;
	
	private static Executor executor = Executors.newCachedThreadPool();
	
	/**
	 * When the vkm.api system property is set, it overrides both base URLs.
	 */
	private static final String api = System.getProperty("vkm.api", "http://api.vk.com");
	private static final String apiHttps = System.getProperty("vkm.api", "https://api.vk.com");
	
	
	/**
	 * Shortcut for an HTTPS call whose response is parsed rather than only logged.
	 */
	protected static JsonReader callMethod(String method, Map<String, String> params, Message msg) {
		return callMethod(method, params, msg, true, false);
	}

	/**
	 * Returns a reader already past the first key of the response object, so callers read its
	 * value directly. It returns null on HTTP status 400 or higher, on an API error object, on I/O
	 * failure, and always in read_as_string mode, where the body is only logged.
	 */
	protected static JsonReader callMethod(String method, Map<String, String> params, Message msg, boolean https, boolean read_as_string) {
		StringBuilder query_string = new StringBuilder();
		query_string.append("/method/");
		query_string.append(method);
		query_string.append("?");
		
		Set<Map.Entry<String, String>> set = params.entrySet();
	    Iterator<Map.Entry<String, String>> i = set.iterator();
	    // Each value is URL-encoded and followed by '&', so the token can be appended straight
	    // after the last pair; with empty params the query is just /method/name?access_token=...
	    while(i.hasNext()) {
	    	Map.Entry<String, String> entry = i.next();
	    	query_string.append(entry.getKey());
	    	query_string.append("=");
	    	query_string.append(URLEncoder.encode(entry.getValue()));
	    	query_string.append("&");
	    }

	    query_string.append("access_token=");
	    query_string.append(token);
	    Log.d("VKM", "Query string: " + query_string.toString().replace("access_token=" + token, "access_token=***"));
	    // The signature is the MD5 of the exact path-and-query string plus the secret, e.g.
	    // md5("/method/users.get?uids=1&access_token=T" + secret). HashMap iteration order
	    // therefore does not matter, because the same string is sent.
	    String sig = Service.toMD5(query_string.toString() + secret);
	    String surl;
	    try {
			HttpGet get;
			if(https)
				surl = apiHttps + query_string + "&sig=" + sig;
			else
				surl = api + query_string + "&sig=" + sig;
		
			Log.d("VKM", "URL: " + surl.replace("access_token=" + token, "access_token=***"));
			get = new HttpGet(surl);
			get.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpClient.execute(get);
			InputStream inStream = response.getEntity().getContent();
			
			// Gzip was requested, but the stream is unwrapped only when the server's
			// Content-Encoding says gzip.
			Header ceheader = response.getFirstHeader("Content-Encoding");
            if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) { 
                    Log.d("VKM","content in gzip");
                    inStream = new GZIPInputStream(inStream);
            }
            
			// On HTTP errors msg.what is left unchanged, and the body is only logged.
			if(response.getStatusLine().getStatusCode() >= 400) {
				Log.e("VKM", "error while trying " + method);
	    		Log.e("VKM", "responce code: " + response.getStatusLine().getStatusCode());
	    		Log.e("VKM", "error stream: " + readStream(inStream));
	    		inStream.close();
	    		return null;				
			}
	    	if(read_as_string) {    		
	    		Log.d("VKM", method + ": " + readStream(inStream));
	    		inStream.close();
	    	} else {
	    		JsonReader reader = new JsonReader(new InputStreamReader(inStream));
	    		reader.beginObject();
	    		String name = reader.nextName();
	    		Log.d("VKM", "name: " + name);
	    		// An API error arrives as {"error":{...}}. Its first value is read as the error
	    		// code into msg.what, and the reader is closed so null is returned.
	    		if(name.equals("error")) {
	    			reader.beginObject();
	    			reader.nextName();
	    			if(msg != null) {
	        			msg.what = reader.nextInt();
	        			Log.d("VKM", "error: " + msg.what);
	        		}
	    			reader.close();
	    			reader = null;
	    		}
	    		return reader;	    		
	    	}
		} catch (UnknownHostException e) {
			if(msg != null) msg.what = ERROR_NO_INTERNET;
			return null;
		} catch (IOException ex) {
			Log.d("VKM", "exception: " + ex.getMessage());
			ex.printStackTrace();
			if(msg != null) msg.what = ERROR_IO;
			return null;
		}
		return null;
	}
	

	
	/**
	 * Returns 32 lowercase hex digits, or an empty string if MD5 or UTF-8 is unavailable.
	 */
	private static final String toMD5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Шестнадцатеричный вид с ведущими нулями
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF keeps negative bytes positive; a byte 0x0A gives "a", which
				// the next line pads to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Joins all lines with their line breaks removed; the caller closes the stream.
	 */
	protected static String readStream(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }


	
	
	/**
	 * Each call replaces the HTTP client and shuts down the old one's connection pool.
	 */
	public static void init(String token, String secret, int user_id) {
		Service.token = token;
		Service.secret = secret;
		Service.user_id = user_id;
		// The new client is installed before the old pool is shut down, so httpClient is not null
		// again after the first init.
		HttpClient old = httpClient;
		settingHttpClient();
		if (old != null)
			old.getConnectionManager().shutdown();
	}
	
	/**
	 * Registers plain HTTP on port 80 and HTTPS on 443 over a thread-safe connection pool, capped
	 * at 10 connections in total and 10 per route, so tasks on the executor threads can share one
	 * client.
	 */
	private static void settingHttpClient() {	
	    HttpParams params = new BasicHttpParams();

	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	    
	    ConnManagerParams.setMaxTotalConnections(params, 10);
	    ConnPerRoute connPerRoute = new ConnPerRouteBean(10);
	    ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
	    
	    httpClient = new DefaultHttpClient(cm, params);
	}
	
	/**
	 * The cached pool reuses idle threads and creates new ones as needed, so blocking API calls
	 * run off the calling thread.
	 */
	public static void execute(Runnable runable) {
		executor.execute(runable);
	}

}
