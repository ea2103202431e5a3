/*
 * Loads the page named by the "url" extra in a WebView, with JavaScript, DOM storage and no cache.
 * The flags isWebview=true and isMobile=true are added to its query. When the page navigates to
 * any URL containing "event", the activity stores that URL's event query value in dataSingleton
 * docusignEvent and closes.
 */
package com.zalvalor.freestate.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.util.HashMap;

public class DocusignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docusign);

        String url = getIntent().getStringExtra("url");

        HashMap<String, String> linkData = new HashMap<>();
        linkData.put("baseUrl", url);

        Uri linkUrl = generateLinkInitializationUrl(linkData);
        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(linkUrl.toString());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                Uri uri = Uri.parse(urlNewString);

                // The match is on the whole URL text, so "event" anywhere triggers it. If no event
                // parameter exists, the stored value becomes null. Returning true keeps the
                // WebView from loading that URL.
                if( urlNewString.contains("event") ) {
                    dataSingleton.getInstance().docusignEvent = uri.getQueryParameter("event");
                    finish();
                    return true;
                }
                // Every other URL is loaded by the WebView itself.
                return false;
            }
        });
    }

    public Uri generateLinkInitializationUrl(HashMap<String, String> linkData){
        String baseUrl = linkData.get("baseUrl");
        Uri.Builder linkUriBuilder = Uri.parse(baseUrl).buildUpon();

        linkUriBuilder.appendQueryParameter("isWebview", "true");
        linkUriBuilder.appendQueryParameter("isMobile", "true");

        // Keys other than baseUrl are appended in HashMap iteration order. onCreate passes only
        // baseUrl, so only the two flags are added there.
        for(String key : linkData.keySet()) {
            // dont add the baseUrl to the query params
            if(!key.equals("baseUrl")) {
                linkUriBuilder.appendQueryParameter(key, linkData.get(key));
            }
        }

        return linkUriBuilder.build();
    }

    public HashMap<String, String> parseLinkUriData(Uri linkUri) {
        HashMap<String, String> parsedUriData = new HashMap<>();

        for(String uriKey : linkUri.getQueryParameterNames()) {
            // With a repeated key, getQueryParameter returns its first value, so later duplicates
            // are dropped.
            parsedUriData.put(uriKey, linkUri.getQueryParameter(uriKey));
        }

        return parsedUriData;
    }
}
