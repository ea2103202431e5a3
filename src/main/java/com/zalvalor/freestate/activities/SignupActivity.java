/*
 * Opens a web registration form after wiping WebView storage, cookies, cache and history, so no
 * earlier session carries over. onCreate asks the "anonymous" endpoint for a token, saves it under
 * "token" in TinyDB, and calls "hcp/registration-url". It blanks the token once that call answers
 * and loads the returned URL into the WebView. The WebView client keeps navigations inside the
 * view and closes the activity when a URL contains "review", showing a thank-you dialog through
 * dataSingleton's main screen if one is set.
 */
package com.zalvalor.freestate.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

    WebView webview;
    TextView webviewUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cookies are removed only on Lollipop and later. The callback's result is ignored.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {

                }
            });
        }

        // registration form
        webview = (WebView) findViewById(R.id.webview);
        webviewUrl = (TextView) findViewById(R.id.toptitle);
        webview.clearCache(true);
        webview.clearHistory();

        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebSettings webSettings = webview.getSettings();
        // JavaScript, database storage and DOM storage are all enabled for the form page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                // display url on navbar
                webviewUrl.setText(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any URL containing "review" ends the flow. Every other URL is loaded into this
                // same view, and returning true tells the WebView the navigation was handled here.
                if (url.contains("review")) {
                    finish();
                    // If main is null, the activity closes without showing the dialog.
                    if (dataSingleton.getInstance().main != null) {
                        dataSingleton.getInstance().main.simpleDialog("Thank you for registering with FreeState Health, we will be in touch with you once your account has been approved.");
                    }
                }else{
                    view.loadUrl(url);
                }

                return true;
            }
        });

        // start with anonymous api call
        // obtain token
        showIndicator();
        RequestParams data = new RequestParams();

        ARHTTPClient.post("anonymous", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {

                    try {
                        String token = response.getJSONObject("data").getString("token");

                        RequestParams data = new RequestParams();

                        final TinyDB db = new TinyDB(Global.getInstance());
                        // The token is saved before the registration-url request, and both of that
                        // request's callbacks reset it to "".
                        db.putString("token", token);
                        ARHTTPClient.get("hcp/registration-url", data, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                Log.w("rsp", response.toString());
                                db.putString("token", "");
                                String regUrl="";
                                try {
                                    regUrl = response.getJSONObject("data").getString("registration_url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A missing registration_url leaves regUrl as "", so no page loads
                                // and only the indicator is hidden.
                                if (! regUrl.isEmpty()) {
                                    loadUrl(regUrl);
                                }

                                hideIndicator();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                                db.putString("token", "");
                                hideIndicator();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A success without data.token ends here. The indicator is hidden because
                        // no second request was started.
                        hideIndicator();
                    }

                } else {
                    // No token, so the flow ends here as on a failure.
                    hideIndicator();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // close indicator
                hideIndicator();
            }
        });
    }

    /**
     * Loads the page into the same WebView, whose client then handles all later navigations.
     */
    private void loadUrl(String url) {
        webview.loadUrl(url);
    }
}
