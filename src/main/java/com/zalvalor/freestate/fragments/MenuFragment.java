/*
 * Runs a slide-out side menu for screens hosted by MainActivity. A fragment that has set `view`
 * calls baseInit with its own section; baseInit wires the activity's menu rows, the header buttons
 * and the overlay so that each click either closes the menu or swaps in another screen. Opening
 * and closing the menu animates the layout weight of menuHolder. The `animating` flag is set by
 * each click handler and cleared when the animation ends or when showFragment's delayed swap runs,
 * and clicks that arrive while it is set are dropped. The fragment also keeps the availability
 * switch in step with dataSingleton.currentHCP, and it runs the logout confirmation, which clears
 * stored tokens and returns to onboarding.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

    /**
     * The menu container, overlay and content views belong to the activity, not this fragment, and
     * stay null until baseInit looks them up.
     */
    public View menuHolder;
    public View overLay;
    public View mainContent;
    /**
     * Length of each open or close animation in milliseconds. showFragment waits 600 ms, so the
     * close animation ends before the screen is replaced.
     */
    private long animationDuration = 500;
    /**
     * Each click handler sets this to true before it starts a transition, and any click that finds
     * it already true returns at once. It is cleared in onAnimationEnd or in showFragment's
     * delayed runnable.
     */
    boolean animating = false;
    /**
     * Picks the direction of the next toggle. It is flipped as soon as an animation starts, not
     * when it ends.
     */
    boolean menuVisible = false;
    /**
     * The fragment's own root view. It must be assigned before baseInit, setMenuEnabled or
     * updateSwitch run, because each of them looks up the header buttons in it.
     */
    public View view;
    MainActivity parent;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Images fetched by both loaders are also cached on disk.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .build();

    /**
     * Defaults to APPOINTMENTS. The click handlers in baseInit compare against their section
     * argument, not against this field.
     */
    CURRENT_SECTION active = CURRENT_SECTION.APPOINTMENTS;

    /**
     * Shows the cached avatar bitmap at once if there is one, then reloads from profileImage. The
     * completion callback stores the decoded bitmap back into profileAvatar, so later calls can
     * show it without waiting. profileImage must be non-null because isEmpty is called on it.
     */
    public void loadImage(ImageView img){
        if(dataSingleton.getInstance().profileAvatar!=null){
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);
        }
        // When the URL is empty, the image view keeps whatever the cached bitmap set, or nothing.
        if(!dataSingleton.getInstance().profileImage.isEmpty() ) {

            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options);

            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    dataSingleton.getInstance().profileAvatar = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

            });

        }
    }
    /**
     * Records the URL in the singleton as hcpImage before the load starts, so it is stored even if
     * loading fails. The listener callbacks do nothing.
     */
    public void loadImageFromUrl(ImageView img, String url){
        dataSingleton.getInstance().hcpImage = url;
        imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        });
    }
    /**
     * Must run after `view` is set and the fragment is attached to a MainActivity. It sizes the
     * header, starts a background refresh of the HCP record, paints the switch from the cached
     * record and attaches a click handler to every menu row. A row whose constant equals `section`
     * only closes the menu; any other row closes it and opens its screen.
     */
    public void baseInit(String title, CURRENT_SECTION section){

        // On menu screens the header shows the menu icon and hides the back arrow.
        view.findViewById(R.id.head_menu).setVisibility(View.VISIBLE);
        view.findViewById(R.id.head_back).setVisibility(View.GONE);



        // The cast requires the host activity to be a MainActivity. All later lookups of the menu
        // views go through it.
        parent = (MainActivity)getActivity();
        menuHolder = parent.findViewById(R.id.menu_holder);
        mainContent = parent.findViewById(R.id.content);
        overLay = parent.findViewById(R.id.overlay);


        Display display = parent.getWindowManager().getDefaultDisplay();

        LinearLayout header = (LinearLayout) parent.findViewById(R.id.header_container);
        // The header is set to 80% of the display width. For example, a 1080 px wide display gives
        // (int)(1080 * 0.8) = 864 px.
        header.setLayoutParams(new LinearLayout.LayoutParams((int)(display.getWidth() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT));


        // The refresh is asynchronous. updateSwitch below paints from the cached currentHCP
        // straight away, and getUserData's success callback repaints once the server copy arrives.
        getUserData();

        /**
         * BUTTONS
         */

        parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            // Every menu handler starts with the same guard: return if a transition is running,
            // otherwise claim it by setting animating before any toggle.
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                toggleMenuVisibility();
            }
        });
        parent.findViewById(R.id.toggle_availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The requested state is the opposite of the cached one. The indicator stays up
                // until saveAvailability's request succeeds or fails. This handler does not check
                // or set animating.
                boolean available = !dataSingleton.getInstance().currentHCP.isAvailable();
                parent.showIndicator();
                saveAvailability(available);
            }
        });

        // Tapping the dimmed overlay closes the open menu.
        overLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                toggleMenuVisibility();
            }
        });

        view.findViewById(R.id.head_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                toggleMenuVisibility();
            }
        });

        // The back arrow is hidden by baseInit, but if it is shown it still toggles the menu
        // instead of navigating back.
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(animating)return;
                animating = true;
                toggleMenuVisibility();
            }
        });

        updateSwitch();



        /* LOGOUT*/
        parent.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                toggleMenuVisibilityAndLogoutPrompt();
            }
        });

        /* APPOINTMENTS*/
        parent.findViewById(R.id.appointments).setOnClickListener(new View.OnClickListener() {
            // The subscription states noSubscription, canceled and error send the user to
            // PaymentInfoFragment instead of the appointments list. The chats row below uses the
            // same three checks.
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.APPOINTMENTS){
                    toggleMenuVisibility();
                }else{
                    if(dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error){
                        showFragment(new PaymentInfoFragment());
                    }else{
                        showFragment(new AppFragment());
                    }
                }
            }
        });


        /* WAITING ROOM*/
        parent.findViewById(R.id.waitingroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.WAITING_ROOM){
                    toggleMenuVisibility();
                }else{
                    showFragment(new WaitingRoomTableFragment());
                }
            }
        });

        /* CALENDAR*/
        parent.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.CALENDAR){
                    toggleMenuVisibility();
                }else{
                    showFragment(new ManageCalendarFragment());
                }
            }
        });

        /* PATIENTS*/
        parent.findViewById(R.id.patients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.PATIENTS){
                    toggleMenuVisibility();
                }else{
                    showFragment(new MyPatients());
                }
            }
        });

        /* DOCTORS*/
        parent.findViewById(R.id.healthcare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.DOCTORS){
                    toggleMenuVisibility();
                }else{
                    showFragment(new MyDoctorsFragment());
                }
            }
        });

        /* PRACTICES*/
        parent.findViewById(R.id.healthCarePractices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.PRACTICES){
                    toggleMenuVisibility();
                }else{
                    showFragment(new HealthcarePracticesFragment());
                }
            }
        });

        /* CALL HISTORY*/
        parent.findViewById(R.id.callHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.CALLLOG){
                    toggleMenuVisibility();
                }else{
                    showFragment(new CallLogFragment());
                }
            }
        });
        /* SMS */
        parent.findViewById(R.id.SMS).setOnClickListener(new View.OnClickListener() {//SMS
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.SMS){
                    toggleMenuVisibility();
                }else{
                    showFragment(new SMSListFragment());
                }
            }
        });
        /*invite user video call*/
        parent.findViewById(R.id.tvInviteUserVideo).setOnClickListener(new View.OnClickListener() {
            // Unlike the other rows, this one adds the screen to the back stack and toggles the
            // menu directly. Here animating is cleared by the animation's end callback, not by
            // showFragment's runnable.
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.INVITE_USER_VIDEO){
                    toggleMenuVisibility();
                }else{
                    parent.replaceFragmentAddBackstack(new InviteExternalUserFragment());
                    toggleMenuVisibility();
                }
            }
        });

        /* MEDICINES*/
        parent.findViewById(R.id.medicines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.PREFERRED_MEDICINES){
                    toggleMenuVisibility();
                }else{
                    showFragment(new PreferredMedicinesFragment());
                }
            }
        });


        /* CHAT*/
        parent.findViewById(R.id.chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.CHAT){
                    toggleMenuVisibility();
                }else{
                    if(dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled
                            || dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error){
                        showFragment(new PaymentInfoFragment());
                    }else{
                        showFragment(new MyChatsFragment());
                    }
                }
            }
        });

        /* audit trail */
        parent.findViewById(R.id.auditTrail).setOnClickListener(new View.OnClickListener() {//AuditTrail
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.AUDIT_TRAIL){
                    toggleMenuVisibility();
                }else{
                    showFragment(new MyAuditTrailFragment());
                }
            }
        });
        /* shared video */
        parent.findViewById(R.id.sharedVideo).setOnClickListener(new View.OnClickListener() {//sharedVideo
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.SHARED_VIDEO){
                    toggleMenuVisibility();
                }else{
                    showFragment(new SharedVideoListFragment());
                }
            }
        });
        /* unavailability list */
        parent.findViewById(R.id.unAvailabilityList).setOnClickListener(new View.OnClickListener() {//unAvailabilityList
            @Override
            public void onClick(View v) {
                if(animating)return;
                animating = true;
                if(section == CURRENT_SECTION.UNAVAILABLE_RECORD){
                    toggleMenuVisibility();
                }else{
                    showFragment(new MyUnavailabilityListFragment());
                }
            }
        });
        // Facility accounts do not see the waiting room or patients rows. Both branches set
        // visibility explicitly because these rows belong to the activity and keep whatever state
        // the last baseInit call left.
        if(dataSingleton.getInstance().currentHCP.isFacilityAccount()){
            parent.findViewById(R.id.waitingroom).setVisibility(View.GONE);
            parent.findViewById(R.id.patients).setVisibility(View.GONE);
        }else{
            parent.findViewById(R.id.waitingroom).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.patients).setVisibility(View.VISIBLE);
        }

    }
    /**
     * Replaces the screen at once, with no menu animation and no change to animating.
     */
    public void showFragmentNow(final Fragment fragment){
        MainActivity activity = (MainActivity) getActivity();
        activity.replaceFragmentNoBackstack(fragment);
    }
    /**
     * Starts the close animation, then swaps the screen 600 ms later, just after the 500 ms
     * animation has ended. The runnable also hides the overlay and clears animating, ending the
     * transition that the click handler claimed.
     */
    public void showFragment(final Fragment fragment){
        toggleMenuVisibility();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) getActivity();
                activity.replaceFragmentNoBackstack(fragment);
                overLay.setVisibility(View.GONE);
                animating = false;
            }
        }, 600);
    }

    /**
     * Disables both header buttons while the menu animates, and re-enables them in the animation's
     * end callback.
     */
    private void setMenuEnabled(boolean enabled){
        view.findViewById(R.id.head_menu).setEnabled(enabled);
        view.findViewById(R.id.head_back).setEnabled(enabled);
    }
    private void hideCloseButton(){
    }
    private void hideMenuIcon(){
    }
    /**
     * Builds the logout confirmation on the activity. No simply dismisses the dialog. Yes ends the
     * session, but only while isAblyConnected is true.
     */
    private void logoutPrompt() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setCancelable(false) ; // pressing back button will not close dialog

        dialog.setContentView(R.layout.custom_dialog2);

        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO LOG OUT?");

        Button btn_no =(Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


            }
        });

//-------------------Yes button -----------------------------//
        Button btn_yes =(Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When isAblyConnected is false, nothing is cleared: the session stays and a
                // no-network dialog is shown instead.
                if (dataSingleton.getInstance().isAblyConnected) {
                    dataSingleton.getInstance().currentBannerStatus = dataSingleton.BannerStatus.None;
                    dataSingleton.getInstance().connectionUpdated();
                    TinyDB db = new TinyDB(parent);
                    // Reads the stored push token from the "firebasetoken" key.
                    String token = db.getString("firebasetoken");
                    // The push token is deregistered only when one was stored. The request is sent
                    // before the connection is dropped and the stack is reset. The session token is
                    // blanked here on both paths; the request already carries it.
                    if(token != null && !token.isEmpty()){
                        removeFireBaseToken(token);
                    }
                    db.putString("token", "");
                    dataSingleton.getInstance().disconnectAbly();
                    // popToRoot runs before the onboarding screen is put in place without a
                    // back-stack entry.
                    parent.popToRoot();
                    parent.replaceFragmentNoBackstack(new OnboardingIntroFragment());

                }else {
                    parent.simpleDialog(getString(R.string.no_network_detected));
                }
            }
        });
        // The dialog fills the screen width and wraps its height. The attributes are applied after
        // show, once the window has been laid out.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // After it is shown, the dialog becomes cancelable, so the back button dismisses it just
        // as No does.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }
    /**
     * Sends a DELETE to push/deregister-device with the token, the device type "android" and the
     * app version. Both callbacks blank the stored "token" again, and they use the application
     * context from Global, so they do not depend on this fragment's activity.
     */
    private void removeFireBaseToken(final String token){
        RequestParams params = new RequestParams();
        params.put("registration_token",token) ;
        params.put("device","android");
        params.put("version",dataSingleton.getInstance().getAppVersion()) ;


        ARHTTPClient.delete("push/deregister-device", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {

                TinyDB db = new TinyDB(Global.getInstance());
                // On success, the "firebasetokensynced" flag is reset to false together with the
                // blanked session token.
                db.putBoolean("firebasetokensynced", false);
                db.putString("token", "");
                Log.w("===firebase====", "=======token removed=======");


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                Log.e("===firebase===","===firebase token remove error====="+e.getMessage());
                TinyDB db = new TinyDB(Global.getInstance());
                db.putString("token","");

            }
        });
    }
    /**
     * Maps the boolean to the string the server expects: true becomes "available" and false
     * becomes "unavailable". It then sends a PUT to hcp/{id} with that value in a JSON body.
     */
    private void saveAvailability(boolean available){
        String availability = (available == false) ? "unavailable" : "available";
        JSONObject json = new JSONObject();
        try {
            json.put("availability", availability);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARHTTPClient.put("hcp/" + dataSingleton.getInstance().currentHCP.id, json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                new TinyDB(parent);
                Log.w("rsp",rsp.toString());
                parent.hideIndicator();
                // The local copy is updated only after the server accepts the change. The switch
                // is repainted at once, and the full record is fetched again to replace it.
                dataSingleton.getInstance().currentHCP.availability = availability;
                getUserData();
                updateSwitch();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // On failure, the cached availability is kept, so the switch still shows the old
                // state.
                parent.hideIndicator();

            }
        });
    }
    /**
     * Fetches hcp/{id} with with_patients=true. The value of "result" is compared without regard
     * to case; if it is missing, the exception leaves it as "", so nothing is updated.
     */
    private void getUserData(){
        RequestParams params = new RequestParams();
        ARHTTPClient.get("hcp/" + dataSingleton.getInstance().currentHCP.id + "?with_patients=true", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                // The response carries the profile and the patients' records, so its body is not
                // logged.
                Log.w("rsp", "user data received");
                String result = "";
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB db = new TinyDB(parent);
                if(result.equalsIgnoreCase("success")){
                    try {
                        JSONObject data = rsp.getJSONObject("data");
                        // The "hcp" object replaces dataSingleton.currentHCP and is also saved as
                        // raw JSON under the "hcp" key in TinyDB, after which the switch is
                        // repainted.
                        HCP user = new Gson().fromJson(data.getJSONObject("hcp").toString(), HCP.class);
                        dataSingleton.getInstance().currentHCP = user;
                        db.putString("hcp", data.getJSONObject("hcp").toString());
                        updateSwitch();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                // On failure, the progress indicator is hidden only while dataSingleton.hcpsArray
                // is null.
                if(dataSingleton.getInstance().hcpsArray == null){
                    parent.hideIndicator();
                }
            }
        });
    }
    /**
     * Paints three views from currentHCP.isAvailable(): the label, the switch image and the header
     * menu icon. The icon also has an "off" variant, so availability shows even when the menu is
     * closed. `view` and a non-null currentHCP are required.
     */
    public void updateSwitch(){
        if(dataSingleton.getInstance().currentHCP.isAvailable()){
            ((TextView)parent.findViewById(R.id.availability_text)).setText("Available");
            ((ImageView)parent.findViewById(R.id.switchimage)).setImageResource(R.drawable.switchon);
            ((ImageView) view.findViewById(R.id.head_menu)).setImageResource(R.drawable.menuicon);
        }else{
            ((TextView)parent.findViewById(R.id.availability_text)).setText("Unvailable");
            ((ImageView)parent.findViewById(R.id.switchimage)).setImageResource(R.drawable.switchoff);
            ((ImageView) view.findViewById(R.id.head_menu)).setImageResource(R.drawable.menuiconoff);
        }
    }
    /**
     * Behaves like toggleMenuVisibility, except that its end callback also opens logoutPrompt. The
     * dialog therefore appears only after the menu has finished moving.
     */
    public void toggleMenuVisibilityAndLogoutPrompt(){
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMenuEnabled(false);

                // An open menu animates from weight 8 to 0 and the overlay is hidden at once. A
                // closed menu animates from 0 to 8 and the overlay is shown before it expands.
                Animation expand = null;
                if(menuVisible){
                    overLay.setVisibility(View.GONE);
                    hideCloseButton();
                    expand = new ExpandAnimation(8, 0);
                }
                else{
                    overLay.setVisibility(View.VISIBLE);
                    hideMenuIcon();
                    expand = new ExpandAnimation(0,8);
                }
                expand.setDuration(animationDuration);
                expand.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setMenuEnabled(true);
                        animating = false;
                        logoutPrompt();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // menuHolder is made visible before the animation starts so that growth from
                // weight 0 can be seen. menuVisible is flipped straight away, so the direction of
                // the next toggle is already fixed.
                menuHolder.setVisibility(View.VISIBLE);
                menuHolder.startAnimation(expand);
                menuVisible = !menuVisible;
            }
        });

    }
    public void toggleMenuVisibility(){
        // Posting to a Handler created on the calling thread runs the animation setup on that
        // thread's looper after the current click handling returns.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMenuEnabled(false);

                Animation expand = null;
                if(menuVisible){
                    overLay.setVisibility(View.GONE);
                    hideCloseButton();
                    expand = new ExpandAnimation(8, 0);
                }
                else{
                    overLay.setVisibility(View.VISIBLE);
                    hideMenuIcon();
                    expand = new ExpandAnimation(0,8);
                }
                expand.setDuration(animationDuration);
                expand.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setMenuEnabled(true);
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                menuHolder.setVisibility(View.VISIBLE);
                menuHolder.startAnimation(expand);
                menuVisible = !menuVisible;
            }
        });

    }
    /**
     * Each screen passes one of these constants to baseInit. ACCOUNT and PAYMENT match no row
     * wired there, so a screen that passes either of them gets navigation from every row.
     */
    public enum CURRENT_SECTION {
        APPOINTMENTS,
        CALENDAR,
        PATIENTS,
        PREFERRED_MEDICINES,
        ACCOUNT,
        DOCTORS,
        PAYMENT,
        WAITING_ROOM,
        CHAT,
        PRACTICES,
        CALLLOG,
        SMS,
        INVITE_USER_VIDEO,
        AUDIT_TRAIL,
        SHARED_VIDEO,
        UNAVAILABLE_RECORD,
    }
    /**
     * Animates menuHolder by rewriting its LinearLayout weight on each frame. menuHolder's layout
     * params must therefore be LinearLayout.LayoutParams, or the cast in applyTransformation
     * fails.
     */
    private class ExpandAnimation extends Animation {
        private final float mStartWeight;
        private final float mDeltaWeight;

        /**
         * The first argument is the starting layout weight and the second is the ending weight.
         * For (0, 8) the delta is 8 and the weight at interpolatedTime 0.5 is 4. For (8, 0) the
         * delta is -8, so the menu shrinks from 8 to 0.
         */
        public ExpandAnimation(float startWeight, float endWeight)
        {
            mStartWeight = startWeight;
            mDeltaWeight = endWeight - startWeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The same params object is changed and set back, which asks for a new layout on every
            // frame. For example, from 8 to 0 at interpolatedTime 0.25, the weight is 8 + (-8 *
            // 0.25) = 6.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) menuHolder.getLayoutParams();
            lp.weight = (mStartWeight + (mDeltaWeight * interpolatedTime));
            menuHolder.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's bounds,
            // not only how it is drawn.
            return true;
        }
    }
}
