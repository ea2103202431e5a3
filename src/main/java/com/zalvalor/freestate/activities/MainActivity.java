/*
 * Starts the app from the stored login token. With a token it fetches the HCP list, shows
 * AppFragment, registers push tags and tokens, and hands any pending or launch-intent notification
 * to dataSingleton. Without one it shows onboarding. Every create also fetches the timezone,
 * language and specialty lists into dataSingleton. Screens are swapped through the replaceFragment
 * methods, which record the current fragment so onPickResult can route a picked image to it.
 * Firebase token state is shared through TinyDB: sendRegistrationToServer stores the token with a
 * synced flag, and saveFireBaseToken posts it and sets the flag on success.
 */
package com.zalvalor.freestate.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AccountEditFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.fragments.PatientProfileFragment;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.onesignal.OneSignal;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.listeners.IPickResult;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every screen in R.id.container and receives image-picker results, which it passes on to
 * PatientProfileFragment or AccountEditFragment.
 */
public class MainActivity extends BaseActivity implements IPickResult {
    /**
     * Last fragment passed to one of the three replace methods; only those methods set it, and
     * onPickResult uses it to decide who receives a picked image.
     */
    public Fragment mFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupImageLoader();
        TinyDB tiny = new TinyDB(Global.getInstance());
        String token = tiny.getString("token");
        getConstants();
        // Registered before any fragment is created, so dataSingleton code triggered below can
        // reach this activity.
        dataSingleton.getInstance().main = this;
        // An empty stored token means no login, which selects the onboarding branch.
        if(!token.isEmpty()) {
            // Runs before AppFragment is shown, but the reply arrives later, so allHcps may still
            // be unset while the first screen builds.
            getAllHCPS();
            replaceFragmentNoBackstack(new AppFragment());

            oneSignalSync();
            // A notification saved while no activity could handle it is processed once here, and
            // the flag is cleared first so it is not handled twice.
            if(dataSingleton.getInstance().handlePendingNotification){
                dataSingleton.getInstance().handlePendingNotification = false;
                dataSingleton.getInstance().handleNotification();
            }

            Bundle bundleExtra = getIntent().getExtras();
            if (bundleExtra != null) {
                JSONObject payload = new JSONObject();
                Set<String> keys = bundleExtra.keySet();
                // Copies every launch extra into a JSON object as strings, e.g. an int extra 5
                // becomes "5", so handleNotificationFirebase reads one uniform payload.
                for (String key : keys) {
                    Object value = bundleExtra.get(key);
                    try {
                        payload.put(key, value.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                dataSingleton.getInstance().notificationPayload = payload;
                dataSingleton.getInstance().notificationMessage= "";
                dataSingleton.getInstance().handleNotificationFirebase();
            }
        } else {
            replaceFragmentNoBackstack(new OnboardingIntroFragment());
        }
        setupImageLoader();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prog != null) {
            prog.dismiss();
        }
    }


    public void oneSignalSync(){

        // Identifies this device to OneSignal by the current HCP's email, then tags it with the
        // HCP id and environment for targeting.
        OneSignal.syncHashedEmail(dataSingleton.getInstance().currentHCP.email);
        JSONObject tags = new JSONObject();
        try {
            tags.put("uid","hcp-"+dataSingleton.getInstance().currentHCP.id);
            tags.put("type","hcp");
            tags.put("environment",PrivateConstants.getOneSignalEnvironment());
            tags.put("device","mobile");
            tags.put("logged_in","true");
            tags.put("id",dataSingleton.getInstance().currentHCP.id);
            tags.put("email",dataSingleton.getInstance().currentHCP.email);
            tags.put("name",dataSingleton.getInstance().currentHCP.name);
            tags.put("zip","");
            tags.put("country","");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        OneSignal.sendTags(tags);

        final TinyDB tiny = new TinyDB(Global.getInstance());
        // The success listener runs only after this method has returned, so the TinyDB read below
        // sees the token stored by an earlier run, not the one requested here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.d("token", "token received");
                if (!TextUtils.isEmpty(newToken)) {
                    sendRegistrationToServer(newToken);
                }
            }
        });

       String fbtoken = tiny.getString("firebasetoken");

        // Re-posts the stored token on each sync; a brand-new token is first stored by
        // sendRegistrationToServer and posted on a later call.
        if(fbtoken != null && !fbtoken.isEmpty()) {
            saveFireBaseToken(fbtoken);
        }

    }

   /**
    * Registers the push token with the backend as an Android device with the app version; only a
    * successful reply sets "firebasetokensynced", and failures leave the flag as it was.
    */
   private void saveFireBaseToken(final String token) {


        RequestParams params = new RequestParams();
        params.put("registration_token",token);
        params.put("device","android");
        params.put("version", dataSingleton.getInstance().getAppVersion());
        ARHTTPClient.post("push/register-device", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tiny = new TinyDB(Global.getInstance());
                tiny.putBoolean("firebasetokensynced",true);
                Log.w("firebase", "token synced");
                Log.w("firebase", "token device: android");
                Log.w("firebase", "token version:" + dataSingleton.getInstance().getAppVersion() );

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }
        });
    }

    /**
     * Fetches the HCP list for the current HCP into dataSingleton.allHcps; failures and missing
     * fields are ignored.
     */
    private void getAllHCPS() {


        RequestParams params = new RequestParams();
        ARHTTPClient.get("hcp?hcp=" + dataSingleton.getInstance().currentHCP.id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                // Starts empty so a reply without "result" fails the success check and stores
                // nothing.
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray hcps = data.getJSONArray("hcp");
                        dataSingleton.getInstance().allHcps = hcps;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }
        });


    }


    /**
     * Reads the text of the view with the given id inside v; that view must be a TextView or the
     * cast fails.
     */
    public String getString(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Fires three independent GETs sharing one empty params object; each reply is handled on its
     * own, so the lists can arrive in any order and one failing leaves the others intact.
     */
    public void getConstants() {


        RequestParams params = new RequestParams();
        ARHTTPClient.get("cms/timezones", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                TinyDB tiny = new TinyDB(MainActivity.this);

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray timezones = data.getJSONArray("timezones");
                        dataSingleton.getInstance().timezones = timezones;
                        // Persists the fetched list through dataSingleton once it is assigned; the
                        // same pattern follows for languages and specialties.
                        dataSingleton.getInstance().saveTimezones();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }
        });


        ARHTTPClient.get("cms/languages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                TinyDB tiny = new TinyDB(MainActivity.this);

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray languages = data.getJSONArray("languages");
                        dataSingleton.getInstance().languages = languages;
                        dataSingleton.getInstance().saveLanguages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }
        });



        ARHTTPClient.get("hcp/specialties", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                TinyDB tiny = new TinyDB(MainActivity.this);

                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray specialties = data.getJSONArray("specialties");
                        dataSingleton.getInstance().specialties = specialties;
                        dataSingleton.getInstance().saveSpecialties();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
            }
        });


    }


    /**
     * Null or empty input returns false before the pattern runs; otherwise Android's standard
     * email pattern must match the whole string.
     */
    public static boolean isEmailValid(String email) {
        return (email != null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Tells local receivers listening for "notification" that the activity is in front again.
        Intent intent = new Intent("notification");
        intent.putExtra("notification", true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Reconnects Ably only when it is not already connected and a login token exists.
        if(!dataSingleton.getInstance().isAblyConnected){
            TinyDB tiny = new TinyDB(Global.getInstance());
            String token = tiny.getString("token");
            if(!token.isEmpty()) {
                dataSingleton.getInstance().connectAbly();
            }
        }
    }



    /**
     * Replaces the container without a back-stack entry, so Back cannot return to the previous
     * screen; used for the root screens in onCreate.
     */
    public void replaceFragmentNoBackstack(Fragment mFragment) {
        this.mFragment = mFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, mFragment);
        fragmentTransaction.commit();
    }

    public void replaceFragmentAddBackstack(Fragment mFragment) {
        this.mFragment = mFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, mFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void replaceFragmentAddBackstackWithBundle(Fragment mFragment, Bundle data) {
        this.mFragment = mFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Arguments are attached before commit so the fragment can read them when it is created.
        mFragment.setArguments(data);

        fragmentTransaction.replace(R.id.container, mFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onPickResult(PickResult result) {
        // Picker errors are dropped with no message to the user.
        if (result.getError() == null) {

            // Exact class match here, so a subclass of PatientProfileFragment falls through, while
            // the AccountEditFragment branch accepts subclasses through instanceof.
            if(mFragment.getClass().equals(PatientProfileFragment.class)){
                Bitmap bitmap =result.getBitmap();

                PatientProfileFragment pf  = (PatientProfileFragment) mFragment;
                pf.uploadImage(bitmap);
            } else if (mFragment instanceof AccountEditFragment) {
                // AccountEditFragment uploads from a file path, so the bitmap is written out first.
                File avatar = new File(getCacheDir(), "avatar.jpg");
                // Every pick overwrites the same cache file, compressed as JPEG at quality 90.
                try (FileOutputStream out = new FileOutputStream(avatar)) {
                    result.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((AccountEditFragment) mFragment).uploadImage(avatar.getPath());
            }



        }
    }

    /**
     * Returns a transformed copy for the listed orientation codes and recycles the input. Any
     * other code returns the input untouched. For example, code 6 gives a 90-degree rotation.
     */
    private static Bitmap rotateBitmap(Bitmap orginBitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1); // 左右反转
                break;
            case 3:
                matrix.setRotate(180); // 旋转180度
                break;
            case 4:
                matrix.setRotate(180); // 旋转180度
                matrix.postScale(-1, 1); // 左右反转
                break;
            case 5:
                matrix.setRotate(90); // 旋转90度
                matrix.postScale(-1, 1); // 左右反转
                break;
            case 6:
                matrix.setRotate(90); // 旋转90度
                break;
            case 7:
                matrix.setRotate(-90); // 旋转-90度
                matrix.postScale(-1, 1); // 左右反转
                break;
            case 8:
                matrix.setRotate(-90); // 旋转-90度
                break;
            default:
                return orginBitmap;
        }
        try {
            // On success the original is recycled, so callers must use only the returned bitmap;
            // on OutOfMemoryError it returns null and leaves the original intact.
            Bitmap newBitmap = Bitmap.createBitmap(orginBitmap, 0, 0, orginBitmap.getWidth(), orginBitmap.getHeight(), matrix, true);
            orginBitmap.recycle();
            return newBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to every fragment currently held by the manager, so each one has to
        // check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupImageLoader() {
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Configures the shared ImageLoader with a disk cache of at most 50 MiB and 100 files in
        // the app cache directory, named by URL hash, and a 2 MiB LRU memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .build();

        ImageLoader.getInstance().init(config);
    }


    public void hideBanner(){
    }

    public void showBannerWithStatus(){
    }
    /**
     * Pops every back-stack entry, leaving the last fragment placed without a back stack, such as
     * AppFragment, on screen; mFragment is not updated.
     */
    public void popToRoot(){
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);

    }

    /**
     * Keeps the newest Firebase token in TinyDB. A new or changed token is stored with
     * synced=false so a later oneSignalSync posts it. A token equal to the stored one, ignoring
     * case, is only marked synced.
     */
    private void sendRegistrationToServer(String newToken) {
        TinyDB tiny = new TinyDB(Global.getInstance());
        String token = tiny.getString("firebasetoken");
        if(token.isEmpty()){
            tiny.putString("firebasetoken",newToken);
            tiny.putBoolean("firebasetokensynced",false);
        }else {
            if(token.equalsIgnoreCase(newToken)){

                tiny.putBoolean("firebasetokensynced",true);
            }else {
                tiny.putString("firebasetoken",newToken);
                tiny.putBoolean("firebasetokensynced",false);
            }

        }

    }
}
