/*
 * The file id comes in the "file" extra, and getData asks the server for file/<id>/download while
 * a cancelable progress dialog shows. On a success result, data.url is passed to the shared
 * ImageLoader with disk caching and a pinch-zoom touch handler is attached to pdfView. A failed
 * request shows an error dialog, and a non-success result only hides the progress dialog. The
 * action button and back press both close the screen, back with a fade.
 */
package com.zalvalor.freestate.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a file's download URL and shows it as a zoomable image.
 */
public class PdfActivity extends BaseActivity {

    ImageView imageView;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Downloaded images are cached on disk, so reopening the same URL can be served locally.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

    /**
     * Read only by the Callback web client; while false, a finished page leaves the indicator
     * showing.
     */
    boolean loaded = false;
    String urlToLoad = "";

    /**
     * The indicator is hidden on any answer; a failed request also shows the error.
     */
    private void getData(String fid) {

        RequestParams params = new RequestParams();

        showIndicator();
        ARHTTPClient.get("file/" + fid + "/download", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hideIndicator();
                // Any result other than "success", case-insensitive, leaves the image view empty
                // with no message.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        String url = data.getString("url");
                        try {
                            URLEncoder.encode(url, "utf-8");
                            imageLoader.displayImage(url, imageView, options);


                            // Pinch-zoom is attached only when a URL was read, so a reply without
                            // data.url leaves the view without it.
                            imageView.setOnTouchListener(new ImageMatrixTouchHandler(imageView.getContext()));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                simpleDialog(Global.getErrorString(errorResponse));
            }

        });
    }

    ProgressDialog prog;

    @Override
    public void showIndicator() {
        // Each call creates a new dialog and replaces the reference, and setCancelable lets the
        // user dismiss it with back.
        prog = ProgressDialog.show(this, null, "Loading...");
        prog.setCancelable(true);
    }

    @Override
    public void hideIndicator() {
        // hide keeps the dialog object; prog is null only before the first showIndicator.
        if (prog != null) {
            prog.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        imageView = (ImageView) findViewById(R.id.pdfView);

        Intent intent = getIntent();
        String fid = intent.getStringExtra("file");


        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getData(fid);


    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        // The fade replaces the default closing animation and applies only to back press, not to
        // the action button.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Returning false keeps every link inside the WebView; the indicator is hidden on page finish
     * only once loaded is true.
     */
    private class Callback extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return (false);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loaded) {
                hideIndicator();
            }

        }

    }
}
