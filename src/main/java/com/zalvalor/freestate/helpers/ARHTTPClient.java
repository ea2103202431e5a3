/*
 * Sends the app's REST calls through one shared AsyncHttpClient. Each verb helper first writes the
 * auth headers onto that client, then turns a relative endpoint path into a full URL and hands the
 * request, with the caller's response handler, to the library. Headers, timeout and redirect
 * settings live on the static client, so anything one call sets stays in effect for every later
 * call from any caller. JSON bodies are turned into UTF-8 bytes and sent as application/json,
 * while RequestParams calls leave the encoding to the library. Results arrive only through the
 * handlers.
 */
package com.zalvalor.freestate.helpers;

import android.util.Log;

import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ARHTTPClient {

    /**
     * One client shared by all the static helpers. Its header map and settings persist between
     * requests, which is why every sending helper rewrites the headers before it sends.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Header name under which PrivateConstants.authToken is sent.
     */
    public static final String HTTP_HEADER_KEY = "X-AUTH-TOKEN";
    /**
     * Relative endpoint paths that getAbsoluteUrl appends directly to the base URL. None of them
     * starts with a slash.
     */
    public static final String API_SAVE = "users/login";
    public static final String API_POST_SHARE = "send-share";
    public static final String API_VIDEO_SHARE = "video-session/videoshare";
    public static final String API_GET_ACCOUNT = "get-account";
    public static final String API_UPDATE_USER = "update-account";
    public static final String API_SIGNUP = "create-account";
    public static final String API_GET_SAVED_CARS = "get-saved-vehicles";
    public static final String API_GET_SAVED_CARDS = "get-saved-cards";
    public static final String API_GET_FAQ = "get-faqs";
    public static final String API_GET_SHARE_TEXT = "get-share-text";
    public static final String API_GET_INTRO = "get-introduction-slides";
    public static final String API_TOGGLE_FAVORITE = "toggle-favorite-product";
    public static final String API_GET_PRODUCTS = "get-products";
    public static final String API_LOGIN = "authentication/hcp/login";
    public static final String API_FORGOT_PASSWORD = "authentication/hcp/forgot-password";
    public static final String API_RESET_PASSWORD = "reset-password";
    public static final String API_GET_TERMS = "get-terms-of-service";
    public static final String API_GET_LEGAL_TEXT = "get-legal-text";
    public static final String API_GET_FAQ_TEXT = "get-faq-text";
    public static final String API_GET_SLIDES = "get-landing-slides";
    public static final String API_GET_PROMOTIONS = "get-promotional-pages";
    public static final String API_VERIFY_CODE = "authentication/hcp/unlock-app";
    public static final String API_PURCHASE = "make-purchase";
    public static final String API_LOG_PURCHASE = "log-purchase";
    public static final String API_SUBMIT_PURCHASE = "submit-order";
    public static final String API_GET_PURCHASE_HISTORY = "get-logged-purchases";
    public static final String API_GET_PURCHASES = "get-purchases";
    public static final String API_GET_ORDER_HISTORY = "get-order-history";
    public static final String API_FILE = "file";
    public static final String API_PATIENT = "patient";
    public static final String API_APPOINTMENT = "appointment";
    public static final String API_CALL_LOG = "hcp/calllog";
    public static final String API_ANON = "anonymous";
    public static final String API_POST_FIREBASE_TOKEN = "push/register-device";
    public static final String API_REMOVE_FIREBASE_TOKEN = "push/deregister-device";
    public static final String API_HCP = "hcp";
    public static final String API_SUBMIT_VITAL = "vitals/blood-pressure";
    public static final String API_SUBMIT_VITAL_BATCH = "vitals/blood-pressure/batch";
    public static final String API_SAVE_CALENDAR = "availability";
    public static final String API_UNAVAILABLE_RECORD = "hcp/unavailable";
    public static final String API_HCP_AUDIT_TRAIL = "patient/hcpaudit";
    public static final String API_SEARCH_PRACTICES = "search-practices";
    /**
     * Ends with a slash, so any text placed after it becomes a further path segment.
     */
    public static final String API_MEDICINE = "prescription/preferred-medicines/";
    public static final String API_GET_QUESTIONAIRE = "standards/questionnaires";
    public static final String API_GEO_LOCATION = "patient/geolocation";
    public static final String API_GET_AUDITS = "standards/audits";
    /**
     * This path and the two filter paths below already carry a query string after the endpoint.
     */
    public static final String API_GET_AUDITS_AUDIT_VIEW = "standards/audits?view=audit";
    public static final String API_UPLOAD = "standards/evidence";
    public static final String API_FILTERS_AUDITS = "standards/filters?pagename=Standards.AuditFilterFields.GET";
    public static final String API_FILTERS_SUMMARY = "standards/filters?pagename=Standards.ActionsFilterFields.GET";
    public static final String API_GET_AUDIT_SUMMARY = "standards/actionsummary";
    public static final String API_SEND_SMS = "patient/sendsms";
    public static final String API_GET_RATES = "get-rates";
    public static final String API_GENERATE_LINK = "authentication/generatelink";
    public static final String API_USER_INFO = "users/info";
    public static final String API_PLANS = "subscription/plans";
    public static final String API_SUBSCRIPTION = "subscription";

    /**
     * GET to the base URL plus url. The params become the query string.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        Log.w("getting", getAbsoluteUrl(url));
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        client.delete(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Unlike get, url is used as given with no base prefix, so the caller passes a full URL.
     */
    public static void getImage(String url, FileAsyncHttpResponseHandler responseHandler) {
        addHeaders();
        client.get(url, null, responseHandler);
        // The 40-second timeout is written to the shared client, so it also governs later requests
        // from every helper.
        client.setTimeout(40000);
    }

    public static void getImage2(String url, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        // Allows redirect chains that revisit a URL already seen. The setting is made on the
        // underlying HttpClient, so it stays on for all later requests.
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        client.get(url, null, responseHandler);
        client.setTimeout(40000);
    }

    /**
     * DELETE with a JSON body: the object's toString text is encoded as UTF-8 and labelled
     * application/json. No Context is passed, so the request is not grouped under one.
     */
    public static void deleteWithJson(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        ByteArrayEntity entity = null;

        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.delete(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * JSON POST, with the body built the same way as in deleteWithJson.
     */
    public static void post(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        ByteArrayEntity entity = null;

        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Overload for RequestParams, where the library chooses the form or multipart encoding.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Fire-and-forget PUT of the onboarding step to the current patient's record. The step is sent
     * as a string: step 3 becomes {"onboarding_step":"3"}.
     */
    public static void updateCurrentOnboardingStep(int step) {
        JSONObject object = new JSONObject();

        try {
            object.put("onboarding_step", "" + step);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Needs dataSingleton's currentPatient to be set, because its id forms the path
        // patient/<id>. A success response is only logged and failures are dropped, so callers
        // learn nothing of the outcome.
        put(ARHTTPClient.API_PATIENT + "/" + dataSingleton.getInstance().currentPatient.getId(), object, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                Log.w("rsp", rsp.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * JSON POST like post, except that the headers come from addHeadersNoUUID.
     */
    public static void postIgnoreUUID(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        addHeadersNoUUID();
        ByteArrayEntity entity = null;

        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * JSON PUT. updateCurrentOnboardingStep sends through this method.
     */
    public static void put(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        addHeaders();
        ByteArrayEntity entity = null;

        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.put(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * The X-AUTH-TOKEN header is always set. The bearer header is set only when a user token is
     * stored. An empty token removes any Authorization header set by an earlier call.
     */
    public static void addHeaders() {
        client.addHeader(HTTP_HEADER_KEY, PrivateConstants.authToken);

        // The user token is read from TinyDB under the key "token", with the Global instance as
        // its Context.
        String userToken = new TinyDB(Global.getInstance()).getString("token");

        if (!userToken.isEmpty()) {
            client.addHeader("Authorization", "Bearer " + userToken);
        } else {
            client.removeHeader("Authorization");
        }
    }

    /**
     * Sets the same two headers as addHeaders, but writes Authorization first and X-AUTH-TOKEN
     * last. An empty stored token removes Authorization here as well.
     */
    public static void addHeadersNoUUID() {
        String userToken = new TinyDB(Global.getInstance()).getString("token");
        if (!userToken.isEmpty()) {
            client.addHeader("Authorization", "Bearer " + userToken);
        } else {
            client.removeHeader("Authorization");
        }
        client.addHeader(HTTP_HEADER_KEY, PrivateConstants.authToken);
    }

    /**
     * Plain concatenation with no separator added, so PrivateConstants.apiUrl must end where the
     * relative path begins. Every URL built here is also logged.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.e("==== URL ====", "==== URL ====" + PrivateConstants.apiUrl + relativeUrl);
        return PrivateConstants.apiUrl + relativeUrl;
    }
}
