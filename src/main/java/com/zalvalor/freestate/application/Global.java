/*
 * Application class that sets up the whole process: onCreate starts Firebase, installs a
 * ViewPump/Calligraphy interceptor with a default font, loads cached data through dataSingleton,
 * starts watching connectivity, and configures OneSignal so a tapped notification is passed to
 * dataSingleton. Static fields hold the customer id and language, and saveUserInfo and getUserInfo
 * move them to and from the default SharedPreferences. The static instance and context are set
 * only once onCreate runs. Static helpers pull error text out of server JSON, space out letters,
 * format point counts and check email addresses.
 */
package com.zalvalor.freestate.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.util.Patterns;

import androidx.multidex.MultiDexApplication;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.BroadCastDetecter;
import com.zalvalor.freestate.helpers.StickyService;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.firebase.FirebaseApp;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Global extends MultiDexApplication {

    /**
     * CustomerId and LanguageIso are the values saveUserInfo writes and getUserInfo reads back;
     * LanguageCode is not part of that round trip.
     */
    public static String CustomerId = "";
    public static String LanguageCode = "";
    public static String LanguageIso = "";

    /**
     * Distinct fragment identifiers numbered 0 to 11.
     */
    public static final int FRAGMENT_WELCOME_SCREEN = 0;
    public static final int FRAGMENT_PROMOTIONS =1;
    public static final int FRAGMENT_LOG_PURCHASE = 2;
    public static final int FRAGMENT_REDEEM_POINTS =3;
    public static final int FRAGMENT_EXPLORED_PRODUCTS =4;
    public static final int FRAGMENT_MY_ACCOUNT =5;
    public static final int FRAGMENT_SUPPORT_FAQ = 6;
    public static final int FRAGMENT_SHARE = 7;
    public static final int FRAGMENT_IMAGE_RECOGNITION = 8;
    public static final int FRAGMENT_FIND_OBAGI = 9;
    public static final int FRAGMENT_TERMS = 10;
    public static final int FRAGMENT_CHECKOUT_COMPLETE = 11;


    public static int introCode = 1;

    public static int menuIntentCode;
    public static Bitmap userimg;
    public static int height,width;
    public enum TrackerName {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER}

    public static final String AppLogTag = "Envy";

    private static Global mInstance;

    public static final String logTag = "GLOBAL";
    private static final String baseUrl = "http://google.com";

    /**
     * Key in the private "ini" preferences file, which is separate from the default preferences
     * used for user info.
     */
    private static final String prefLaunchKey       = "launchcount";

    /**
     * Volatile so a read on another thread sees the value written in onCreate; it is null until
     * then.
     */
    private static volatile Context mContext;


    /**
     * Reads err.data.errors as an object of messages and joins its values with ", "; e.g.
     * {"data":{"errors":{"email":"Invalid","name":"Required"}}} gives "Invalid, Required", in the
     * object's key order. A null input, a missing data or errors object, or no readable values all
     * fall back to the generic retry message.
     */
    public static String getErrorString(JSONObject err){
        if(err == null){
            return "Please try again later";
        }else{
            try {
                JSONObject errors = err.getJSONObject("data").getJSONObject("errors");
                List<String> errorList = new ArrayList<>();
                Iterator<String> keys = errors.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    try {
                        errorList.add(errors.getString(k));
                    } catch (JSONException e) {
                        continue;
                    }
                }
                if(errorList.size() > 0){
                    return TextUtils.join(", ", errorList);
                }else{
                    return "Please try again later";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "Please try again later";
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(logTag,"Application Created");
        // Firebase starts first so the components started below can use it.
        FirebaseApp.initializeApp(this);
        // Set before anything that may call getInstance or getAppContext.
        mInstance = this;
        mContext = getApplicationContext();

        // Installed before any activity exists, so every activity that wraps its base context with
        // ViewPump gets this default font; views can set another one through the fontPath
        // attribute.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Gotham-Book.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())).build());

        // Clears any payload left from earlier in the process before cached info loads; the opened
        // handler below sets it again.
        dataSingleton.getInstance().notificationPayload = null;
        dataSingleton.getInstance().getInfoFromCache();
        // The connection watchdog, once per process: it reconnects the realtime client and puts
        // the banner back to None while connected. It does nothing until a user is signed in.
        dataSingleton.getInstance().startTimer();

        // On Android 8.0 and later, a receiver registered here for CONNECTIVITY_ACTION watches
        // connectivity for the life of the process; older versions start StickyService instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            BroadCastDetecter broadCastDetecter = new BroadCastDetecter();
            registerReceiver(broadCastDetecter, intentFilter);

        }else {
            startService(new Intent(Global.this, StickyService.class));
        }
        // Notifications that arrive while the app is in the foreground still show as system
        // notifications, and the subscription is dropped when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    // This fires when a notification is opened by tapping on it.
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        Log.w("open  action", result.action.type.name());
                        Log.w("open  data", result.notification.payload.toJSONObject().toString());
                        // The payload is stored on dataSingleton before handleNotification runs,
                        // so that method can read it.
                        JSONObject data = result.notification.payload.toJSONObject();
                        if (data!=null) {
                            Log.e("==Global===","======= Global payload ========== "+data.toString());
                            dataSingleton.getInstance().notificationPayload = data;
                            dataSingleton.getInstance().handleNotification();
                        }else {
                            dataSingleton.getInstance().notificationPayload = null;
                        }

                    }
                })
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {
                        Log.w("notification received", "true");

                    }
                })
                .init();
    }

    /**
     * Returns null if called before onCreate.
     */
    public static synchronized Application getInstance(){
        return mInstance;
    }

    /**
     * Uses apply, so the write happens asynchronously; getUserInfo reads the same two keys back.
     */
    public static void saveUserInfo(Context cnt){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CustomerId", CustomerId);
        editor.putString("LangIso",LanguageIso);
        editor.apply();
    }

    /**
     * Lowercases each character, puts a non-breaking space between characters, then uppercases the
     * result; e.g. "Ab" gives "A", a no-break space, then "B". The separators sit at odd indices,
     * which is what the span loop targets. An empty string returns empty.
     */
    public static String spaceOut(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length();) {
            sb.append((str.charAt(i) + "").toLowerCase());
            if (++i < str.length()) sb.append("\u00a0");
        }
        SpannableString spannable = new SpannableString(sb.toString());
        // Apply a scale span to each inserted separator character
        if (sb.toString().length() > 1) {
            for (int i = 1; i < sb.toString().length(); i += 2) {
                spannable.setSpan(new ScaleXSpan((float) 1.0), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable.toString().toUpperCase();
    }

    /**
     * e.g. "1234567" becomes "1,234,567"; Integer.parseInt throws NumberFormatException for
     * non-numeric text or values outside the int range.
     */
    public static String formatPoints(String value) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        return decimalFormat.format(Integer.parseInt(value));
    }

    public static void getUserInfo(Context cnt){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
        CustomerId = prefs.getString("CustomerId", "");
        // Falls back to "en-US" when nothing was saved, while CustomerId falls back to an empty
        // string.
        LanguageIso = prefs.getString("LangIso", "en-US");
    }

    /**
     * Null or empty input returns false without reaching the pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static Context getAppContext() {
        return mContext;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(logTag,"Application has low memory");
    }

    private int GetLaunchCount(){
        SharedPreferences prefs = this.getSharedPreferences("ini", Context.MODE_PRIVATE);
        // Returns 0 when no count has been saved yet.
        return prefs.getInt(prefLaunchKey, 0);
    }

    public boolean SaveAppLaunchCount(int count){
        SharedPreferences sharedPreferences = this.getSharedPreferences("ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(prefLaunchKey, count);
        // commit writes synchronously and returns whether it succeeded, unlike the apply used in
        // saveUserInfo.
        return editor.commit();
    }

    public String getBaseUrl(){
        return baseUrl;
    }

}
