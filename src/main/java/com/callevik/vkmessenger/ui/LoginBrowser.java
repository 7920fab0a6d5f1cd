/*
 * Signs in through a WebView showing an OAuth authorize page with a token response type, and hands
 * the result back to the calling activity. After each page load the client checks whether the URL
 * contains "secret". If it does, the text after '#' is split on '&' and '=' and each key/value
 * pair becomes a string extra in the result Intent, and the activity finishes with RESULT_OK.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginBrowser extends Activity {
    static final public int RESPONCE_CODE=142182227;
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_browser);

        webView = (WebView) findViewById(R.id.wv_login_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself, including the redirect
                // that carries the token.
                return false;
            }
            public void onPageFinished(WebView view, String url) {
                // the url fragment carries the access token and secret, so it is not logged
                Log.d("VKM","page loaded");
                if(url.contains("secret")) {
                    try {
                        Log.d("VKM","login success!");
                        // For a fragment access_token=abc&user_id=5, the extras are access_token
                        // "abc" and user_id "5"; a pair without '=' throws on pair[1], which the
                        // catch logs, and the activity stays open.
                        String params[] = url.substring(url.indexOf("#") +1 , url.length()).split("&");
                        String pair[] = null;
                        Intent intent = new Intent();
                        for (String s : params) {
                            pair = s.split("=");
                            intent.putExtra(pair[0], pair[1]);
                        }
                        LoginBrowser.this.setResult(RESULT_OK, intent);
                        LoginBrowser.this.finish();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        webView.loadUrl("https://oauth.vk.com/authorize?" + "client_id=" + "YOUR_BROWSER_CLIENT_ID"
                + "&scope=friends messages" + "&redirect_uri=https://oauth.vk.com/blank.html"
                + "&display=wap" + "&response_type=token");
    }


}
