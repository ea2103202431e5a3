package com.zalvalor.freestate.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.freestate.BuildConfig;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.util.HashMap;

public class PlaidActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plaid);

        String prodPublicKey = "YOUR_PLAID_PUBLIC_KEY";
        HashMap<String,String> linkConfig = new HashMap<>();
        linkConfig.put("key", prodPublicKey);
        linkConfig.put("product", "auth");
        linkConfig.put("apiVersion", "v2");
        linkConfig.put("env", "sandbox");
        linkConfig.put("isWebView", "true");
        linkConfig.put("clientName", "Freestate");
        linkConfig.put("selectAccount", "true");
        // baseUrl is kept out of the query by generateLinkInitializationUrl and used only as the
        // URL to build on.
        linkConfig.put("baseUrl", "https://cdn.plaid.com/link/v2/stable/link.html");
        Uri initializationUri = generateLinkInitializationUrl(linkConfig);

        WebView wv = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Nothing is served from the WebView cache, so each start loads the Link page fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wv.loadUrl(initializationUri.toString());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);

                // plaidlink URIs are always consumed here and never loaded by the WebView.
                if (uri.getScheme().equals("plaidlink")) {
                    String action = uri.getHost();
                    HashMap<String,String> data = parseLinkUriData(uri);
                    if (action.equals("connected")) {
                        Log.d("Account ID: ", String.valueOf(data.get("account_id")));
                        Log.d("Account name: ", String.valueOf(data.get("account_name")));
                        // A missing public_token or account_id is stored as null.
                        dataSingleton.getInstance().plaidToken=data.get("public_token");
                        dataSingleton.getInstance().plaidId = data.get("account_id");
                        finish();
                    } else if (action.equals("exit")) {
                        Log.d("User status in flow: ", String.valueOf(data.get("status")));

                        finish();
                    } else {
                        Log.d("Link action detected: ", action);

                    }
                    return true;
                } else if (uri.getScheme().equals("https") || uri.getScheme().equals("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Context context = webView.getContext();
                    context.startActivity(intent);
                    return true;
                } else {
                    // Any other scheme is left for the WebView to load itself.
                    return false;
                }
            }
        });
    }

    public Uri generateLinkInitializationUrl(HashMap<String,String> config) {
        Uri baseUrl = Uri.parse(config.get("baseUrl"));
        Uri.Builder uriBuilder = baseUrl.buildUpon();

        // These two come first, then every config entry except baseUrl in HashMap order, so the
        // query for this config reads isWebview=true&isMobile=true followed by key, product,
        // apiVersion, env, isWebView, clientName and selectAccount in no fixed order.
        uriBuilder.appendQueryParameter("isWebview", "true");
        uriBuilder.appendQueryParameter("isMobile", "true");

        for (String key : config.keySet()) {
            if (!key.equals("baseUrl")) {
                uriBuilder.appendQueryParameter(key, config.get(key));
            }
        }

        return uriBuilder.build();
    }

    /**
     * Each query name maps to its first value; a URI with no query yields an empty map.
     */
    public HashMap<String,String> parseLinkUriData(Uri linkUri) {
        HashMap<String,String> queryData = new HashMap<>();
        for (String key : linkUri.getQueryParameterNames()) {
            queryData.put(key, linkUri.getQueryParameter(key));
        }
        return queryData;
    }
}
