/*
 * Runs one video call screen: it connects an OpenTok session with the id and token from the
 * launching intent, publishes the local camera and subscribes to each remote stream. Before the
 * call is shown, it subscribes to its own stream with video only and measures received bandwidth
 * for about six seconds. It then either reveals the call with a signal rating or, if that first
 * rating is 1 or less and the screen is not paused, closes the screen. fixUI, calculateLayout and
 * syncVideo work together on the layout: one view fills main_container, and the others sit as
 * square thumbnails in thumbscontainer, each paired with a placeholder at the same index in
 * thumbsplaceholder. An Ably channel carries call messages, where a sync message sets the shared
 * curtain state, while dataSingleton holds the shared call flags, the call's uid, token and
 * channel, and the link the share button sends.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.ConstraintSetHelper;
import com.zalvalor.freestate.helpers.CustomVideoCapturer;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import cz.msebera.android.httpclient.Header;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Listens to its own publisher, the session, stream property changes and reconnection;
 * checkLocation, currentLocation and getAddressFromLatLng are inherited from LocationActivity's
 * side of the hierarchy.
 */
public class VideoChatActivity extends LocationActivity implements EasyPermissions.PermissionCallbacks, PublisherKit.PublisherListener, Session.SessionListener, Session.StreamPropertiesListener, Session.ReconnectionListener{

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    private static final int RC_VIDEO_APP_PERM = 124;


    /**
     * Runs the delayed location checks of getUserLocation; onDestroy drops its pending callbacks
     * so no check runs after the screen is gone.
     */
    Handler handlerLocation;
    LottieAnimationView animV;
    Camera cam;
    private RecyclerView horizontalGridView;
    private int intOrientation;
    /**
     * Call identifiers read from the launching intent in onCreate and passed with each call signal
     * sent through dataSingleton; channel also names the Ably channel that enterVideoChannel
     * enters.
     */
    String channel = "";
    String callerName = "";
    String uid = "";
    String invite_token = "";
    boolean landscape = false;

    /**
     * True when the local camera view fills main_container and every subscriber is a thumbnail;
     * false when the subscriber at index 0 fills it and the local view is a thumbnail. fixUI,
     * calculateLayout, syncVideo and the tap handlers all branch on it.
     */
    boolean userIsVisible = false;
    boolean videoInitiated = false;
    String sessionId ="";
    String tempTagId ="";
    String pendingNote ="";
    /**
     * Local curtain state; togglePrivacy flips it and sends it out, and a sync message on the
     * channel overwrites it with the remote curtain_mode.
     */
    boolean isPrivacyEnabled = false;
    /**
     * The microphone state the user chose. During the initial quality test the publisher sends no
     * audio whatever this holds, and checkVideoQuality applies it once the test is over.
     */
    boolean isAudioEnabled = true;
    String sessionToken = "";
    /**
     * Last curtain_mode read from a sync message; it keeps its previous value when the message
     * data cannot be parsed or lacks the key.
     */
    boolean curtain_mode = false;
    boolean forceLeaving = false;
    private Handler mHandler = new Handler();
    View publisherView = null;

    int activeSubscriber = 0;


    /**
     * Makes sure the connected signal goes out at most once, on the first creation of this
     * device's published stream.
     */
    boolean sentConnected = false;

    /**
     * Index in mSubscribers of the subscriber shown full screen when userIsVisible is false.
     * calculateLayout sizes that index to the container and syncVideo matches its loop position
     * against it, while fixUI puts index 0 into main_container, so the two agree while this is 0.
     */
    int activePublisher = 0;


    /**
     * If INTERNET, CAMERA and RECORD_AUDIO are all held, builds and connects the session and sets
     * up the local view; otherwise asks for them with a rationale dialog. Because of the
     * annotation, EasyPermissions calls this method again after a full grant.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {

        String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        if (EasyPermissions.hasPermissions(this, perms))
        {
            // Returning false here makes the SDK render into GLSurfaceView views, which every cast
            // to GLSurfaceView in this class relies on.
            mSession = new Session.Builder(this, tokboxKey, sessionId).sessionOptions(new Session.SessionOptions() {
                @Override
                public boolean useTextureViews() {
                    return false;
                }
            }).build();
            mSession.setSessionListener(this);
            mSession.setReconnectionListener(this);
            // Connecting completes asynchronously; onConnected then publishes mPublisher, which
            // startPublisherPreview builds just below.
            mSession.connect(sessionToken);
            mSession.setStreamPropertiesListener(this);
            startPublisherPreview();
            if (mPublisher != null) {
                // The fixed id lets calculateLayout and the tap handlers find the local view with
                // findViewById and lets ConstraintSetHelper constrain it.
                mPublisher.getView().setId(R.id.publisher_view_id);
                thumbscontainer.addView(mPublisher.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An invisible placeholder at index 0 of thumbsplaceholder pairs with the local
            // thumbnail, keeping one placeholder per thumbnail at the same index.
            View v = getLayoutInflater().inflate(R.layout.list_video_item,null);
            v.setVisibility(View.INVISIBLE);
            thumbsplaceholder.addView(v,0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));


            // During the quality test the thumbnail strips and the local view stay hidden;
            // checkVideoQuality makes them visible when the test ends.
            if (initialTestInProgress){

                thumbscontainer.setVisibility(View.INVISIBLE);
                thumbsplaceholder.setVisibility(View.INVISIBLE);


                if (mPublisher != null) {
                    mPublisher.getView().setVisibility(View.INVISIBLE);
                }


            }


            // With no subscribers yet, the strip width check leaves viewWidth at 330, so this
            // sizes the local thumbnail to 330 by 330 and attaches its tap handler.
            calculateLayout();

        } else {
            // Shows the rationale dialog, then the system prompt; the answer comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, RC_VIDEO_APP_PERM, perms)
                            .setRationale(R.string.rationale_video_app)
                            .setTheme(R.style.DialogCustom)
                            .build());
        }
    }


    public Date started;

    /**
     * Two parallel strips: thumbscontainer holds the thumbnail video views, and thumbsplaceholder
     * holds one invisible list_video_item per thumbnail at the same index, shown in place of a
     * thumbnail whose video is off.
     */
    LinearLayout thumbscontainer;
    LinearLayout thumbsplaceholder;
    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio) {

    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo) {


        // The layout is not rebuilt once the screen is finishing.
        if (isFinishing())return;

        // A stream that turns its video on or off switches between its video view and its
        // placeholder, which syncVideo decides after the layout pass.
        calculateLayout();
        syncVideo();
        Log.w("stream","onStreamHasVideoChanged");

    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {

    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {

    }

    @Override
    public void onReconnecting(Session session) {
        // Shows the tvReconnect notice while the SDK tries to restore a dropped connection;
        // onReconnected hides it again.
        showReconnectionDialog(true);

    }

    @Override
    public void onReconnected(Session session) {
        showReconnectionDialog(false);

    }

    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());
        // Publishing starts only after the session is connected; the resulting stream comes back
        // in onStreamCreated, where the quality test begins.
        mSession.publish(mPublisher);

    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session "+session.getSessionId());
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "==========onError: Error (" + opentokError.getMessage() + ") in session========== "+session.getSessionId());
        // A session error enters the Ably channel again; enterVideoChannel first removes the
        // listeners of the earlier entry, so messages are not handled twice.
        enterVideoChannel();
    }

    //Adds the subscriber to the layout
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());


        // Each remote stream gets its own subscriber, appended to the end of mSubscribers so the
        // one at index 0, shown full screen, keeps its place.
        Subscriber subscriber = new Subscriber.Builder(this, stream).build();
        mSession.subscribe(subscriber);
        mSubscribers.add(subscriber);


        // Fill scaling makes the video cover its whole view, cropping the edges instead of leaving
        // bars.
        subscriber.getRenderer().setStyle (BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);




        // The stream-to-subscriber map is how onStreamDropped finds the subscriber for a dropped
        // stream.
        mSubscriberStreams.put(stream, subscriber);


        // Rebuilds both strips and the main container so the new view gets a slot, a view id and a
        // placeholder.
        fixUI();


    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        // A stream with no entry in the map was never subscribed here and is ignored.
        Subscriber subscriber = mSubscriberStreams.get(stream);
        if (subscriber == null) {
            return;
        }

        // The view is detached before the subscriber leaves the list, because fixUI only moves
        // views that are still in mSubscribers and would leave this one in its old parent.
        ViewGroup viewGroup = (ViewGroup)subscriber.getView().getParent();
        if (viewGroup != null)
            viewGroup.removeView(subscriber.getView());

        mSubscribers.remove(subscriber);
        mSubscriberStreams.remove(stream);



        fixUI();



        // When the last remote participant has gone, the call is over: the shared flags are reset
        // and the screen finishes, and onPause then disconnects the session because the screen is
        // finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if (mSubscribers.size()==0){
                    dataSingleton.getInstance().inCall=false;

                    finish();
                    dataSingleton.getInstance().isCallClosed=true;
                }
            }
        });


        
    }



    /**
     * Called when this device's own stream is published. The first time, it sends the connected
     * signal and starts the bandwidth test by subscribing to its own stream, so the stats of that
     * returned video measure this device's connection.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");


        // setupBandwidthCheck turns the loopback subscriber into a one-time setup, even if this
        // callback fires again.
        if (!setupBandwidthCheck){
            Subscriber s = new Subscriber(this, stream);

            // The id comparison confirms the stream is the one mPublisher sends before the test is
            // tied to it.
            if (s.getStream().getStreamId().equalsIgnoreCase(mPublisher.getStream().getStreamId())){

                if (!sentConnected){


                    dataSingleton.getInstance().sendConnectedOnCall(uid,invite_token,channel);
                    sentConnected=true;



                }




                // Only video is received; the quality test uses video stats alone, and audio would
                // play this device's own voice back.
                setupBandwidthCheck=true;
                s.setSubscribeToVideo(true);
                s.setSubscribeToAudio(false);
                mSession.subscribe(s);
                s.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
                    @Override
                    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {




                        // The test clock starts at the first stats callback, in whole seconds.
                        if (mStartTestTime == 0) {
                            mStartTestTime = System.currentTimeMillis() / 1000;
                        }






                        // Each callback feeds the bandwidth estimate, which is only recomputed
                        // once at least TIME_WINDOW seconds have passed since the last sample.
                        checkVideoStats(subscriberVideoStats);


                        // After more than TIME_VIDEO_TEST seconds, every further callback rates
                        // the connection again. Example: first stats at 100 s; callbacks at 105
                        // and 106 keep the strips hidden, and the one at 107 calls
                        // checkVideoQuality.
                        if (System.currentTimeMillis() / 1000 - mStartTestTime > TIME_VIDEO_TEST){
                            checkVideoQuality();
                        } else {
                            // Until the first rating the thumbnail strips are kept hidden on every
                            // callback.
                            thumbscontainer.setVisibility(View.INVISIBLE);
                            thumbsplaceholder.setVisibility(View.INVISIBLE);

                        }
                    }
                });
            }

        }

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "=========onStreamDestroyed: Own stream======== " + stream.getStreamId() + " destroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "======onError: Error (" + opentokError.getMessage() + ") in publisher========");
    }

    /**
     * Runs when the activity stays alive across a configuration change; thumbnail sizes depend on
     * the container width, so the views are reattached and both layout passes run again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            Log.e("On Config Change","LANDSCAPE");
        }
        else
            Log.e("On Config Change","PORTRAIT");



        fixUI();
        syncVideo();

    }

    public Handler getmHandler() {
        return mHandler;
    }





    private void moveToBack(View viewToMove){

//Index (z order) of the view inside its parent
        int largestDepth =0;
//Get a reference to the viewGroup
        ViewGroup mViewGroup = (ViewGroup)viewToMove.getParent();
//Loop through all the views inside this parent
        for(int i = 0; i < mViewGroup.getChildCount(); i++){

            if(mViewGroup.getChildAt(i) == viewToMove){

//Get the index (z order) of the view
                largestDepth = i;
                break;
            }
        }
//Loop through all views up to the index
        for(int i = 0; i < largestDepth; i++){
//Move or 'bring' each element to the front, with each previous one

            mViewGroup.bringChildToFront(mViewGroup.getChildAt(i));
        }
    }

    private void resizeView(View view, int newWidth, int newHeight) {
        try {
            Constructor<? extends ViewGroup.LayoutParams> ctor = view.getLayoutParams().getClass().getDeclaredConstructor(new Class[] { int.class, int.class });
            view.setLayoutParams(ctor.newInstance(new Object[] { newWidth, newHeight}));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resizeView(View view) {
        try {
            view.getLayoutParams().getClass().getDeclaredConstructor(new Class[] { int.class, int.class });
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Decides, per subscriber, whether its video view or its placeholder shows. A stream without
     * video shows the audio-only overlay when it is full screen, and its placeholder when it is a
     * thumbnail. A thumbnail's placeholder sits at the thumbnail's own index in thumbscontainer,
     * which fixUI fills in reverse list order.
     */
    private void syncVideo(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // position follows list order, so the position equal to activePublisher is the
                // full-screen subscriber when userIsVisible is false.
                int position =0;

                // The audio-only overlay is reset first and made visible again only for a
                // full-screen subscriber without video.
                findViewById(R.id.audiomode_main).setVisibility(View.INVISIBLE);


                for (Subscriber mSubscriber : mSubscribers) {


                    // A stream without video hides its view; where its slot is shown depends on
                    // whether it fills the screen or sits in the strip.
                    if (!mSubscriber.getStream().hasVideo()){



                        if (!userIsVisible){

                            if (position==activePublisher){



                                // Without video, the full-screen surface is hidden and kept as a
                                // media overlay beneath the thumbnails, and the overlay covers the
                                // main area instead.
                                findViewById(R.id.audiomode_main).setVisibility(View.VISIBLE);



                                ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
                                ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(true);
                                mSubscriber.getView().setVisibility(View.INVISIBLE);

                            } else {
                                // The placeholder at the thumbnail's own index takes its place.
                                // Example: with thumbscontainer holding C, B and the local view, a
                                // videoless B at index 1 shows placeholder 1.
                                thumbsplaceholder.getChildAt(thumbscontainer.indexOfChild(mSubscriber.getView())).setVisibility(View.VISIBLE);
                                ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(false);
                                ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                                mSubscriber.getView().setVisibility(View.INVISIBLE);

                            }

                        } else {
                            ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(false);
                            ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                            mSubscriber.getView().setVisibility(View.INVISIBLE);
                            thumbsplaceholder.getChildAt(thumbscontainer.indexOfChild(mSubscriber.getView())).setVisibility(View.VISIBLE);

                        }
                    } else {


                        // With video the view is shown and its placeholder hidden, which undoes an
                        // earlier audio-only state for the same stream.
                        if (!userIsVisible){

                            if (position==activePublisher){



                                findViewById(R.id.audiomode_main).setVisibility(View.INVISIBLE);


                                ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
                                ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(true);
                                mSubscriber.getView().setVisibility(View.VISIBLE);

                            } else {

                                ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(false);
                                ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                                mSubscriber.getView().setVisibility(View.VISIBLE);
                                thumbsplaceholder.getChildAt(thumbscontainer.indexOfChild(mSubscriber.getView())).setVisibility(View.INVISIBLE);

                            }

                        } else {
                            ((GLSurfaceView) mSubscriber.getView()).setZOrderMediaOverlay(false);
                            ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                            mSubscriber.getView().setVisibility(View.VISIBLE);
                            thumbsplaceholder.getChildAt(thumbscontainer.indexOfChild(mSubscriber.getView())).setVisibility(View.INVISIBLE);

                        }


                    }
                    position++;
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // No session exists until permissions are granted, so there is nothing to resume before
        // then.
        if (mSession == null){
            return;
        }

        // addingHCP is set by addHcpToCall before the picker screen opens; the session was not
        // paused for that trip, so it is not resumed either, and the flag is cleared for the next
        // pause.
        if (!addingHCP) {
            mSession.onResume();

            if (videoInitiated){
                isPaused=false;
                calculateLayout();
            }

        }

        addingHCP = false;


    }

    /**
     * True from addHcpToCall until the next onResume, so the trip to the picker screen keeps the
     * call's media running.
     */
    boolean addingHCP = false;

    @Override
    protected void onPause() {
        super.onPause();

        try {

            Log.d(TAG, "onPause");
            if (mSession == null){
                return;
            }

            // Pausing the session is skipped while the picker is open, so audio and video keep
            // flowing.
            if (!addingHCP) {
                mSession.onPause();
            }

            // A finishing screen disconnects here, so every path that calls finish ends the
            // session, including those that do not disconnect themselves.
            if (isFinishing()) {
                disconnectSession();
            }

            // While this is set, checkVideoQuality does not close the screen on a poor rating.
            isPaused=true;
        } catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy video call");
        // Shared flags are reset however the screen closes, so other screens see no call in
        // progress.
        dataSingleton.getInstance().inCall=false;
        dataSingleton.getInstance().calledFromThisDevice = false;

        if (handlerLocation != null) {
            handlerLocation.removeCallbacksAndMessages(null);
        }

        // The listeners hold this screen, so they come off the shared channel with it.
        removeVideoListeners();

        super.onDestroy();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and, on a full grant, the annotated requestPermissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }




    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }



    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        Log.d("denieddenied", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A denial opens a dialog that leads to the app's system settings; its request code is the
        // one onActivityResult checks when the user comes back.
        new AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.title_settings_dialog))
                .setRationale(getString(R.string.rationale_ask_again))
                .setPositiveButton("Setting")
                .setNegativeButton(getString(R.string.cancel))
                .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
                .build()
                .show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // This is the request code given to the AppSettingsDialog in onPermissionsDenied. On
        // return the permissions are checked again, and the screen closes if any is still missing.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {

            if (EasyPermissions.hasPermissions(this, Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                requestPermissions();
            } else {
                finish();
            }
        }
    }


    //Just sets up the publisher view
    private void startPublisherPreview() {
        // The publisher sends frames from CustomVideoCapturer at medium resolution and 30 frames
        // per second under currentHCP's name; the flash and camera tasks cast its capturer back to
        // that class.
        mPublisher = new Publisher.Builder(this).name(dataSingleton.getInstance().currentHCP.name).capturer(new CustomVideoCapturer(this, Publisher.CameraCaptureResolution.MEDIUM, Publisher.CameraCaptureFrameRate.FPS_30)).build();
        mPublisher.setPublisherListener(this);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        // Audio stays off during the quality test; checkVideoQuality applies isAudioEnabled once
        // the test ends.
        if (initialTestInProgress) {
            mPublisher.setPublishAudio(false);
        } else {
            mPublisher.setPublishAudio(isAudioEnabled);
        }
    }



    //SimpleDialog
    public void simpleDialog(String values) {

        // Shows a non-cancelable message with a single OK button that only dismisses it.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(values);

        dialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {


            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        // The message view exists only after show, so it is looked up and centred afterwards.
        TextView textView = alertDialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        // Change button color
        Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.black));
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.black));


    }

    /**
     * Fetches the video session for uid and keeps its external_link, if present, in dataSingleton
     * for the share button; any other reply or a failure changes nothing.
     */
    private void getSession(){
        RequestParams params = new RequestParams();

        ARHTTPClient.get("video-session?uid="+uid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {




                // result stays empty when the key is missing, which the success test below treats
                // as a failed reply.
                String result = "";
                JSONObject data = null;

                try {
                    result = rsp.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                if (result.equalsIgnoreCase("success")) {
                    try {
                        data = rsp.getJSONObject("data");
                        JSONObject session = data.getJSONObject("video_session");

                        if (data.has("external_link")){
                            dataSingleton.getInstance().existingCallLink = data.getString("external_link");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            }
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }


    /**
     * Ten seconds after each call it asks for the current location. A success reports it to the
     * server and stops, and an error calls this method again for another ten-second wait, so
     * retries go on until a location arrives or the screen is destroyed.
     */
    private void getUserLocation() {
        handlerLocation = new Handler();

        handlerLocation.postDelayed(new Runnable() {

            public void run() {
                checkLocation(new GetCurrentLocationData() {
                    @Override
                    public void getLocation(Location location) {
                        sendUserLocation();
                        // The check has finished, so no further delayed check is left pending.
                        handlerLocation.removeCallbacksAndMessages(null);
                    }

                    @Override
                    public void getCall(boolean error) {
                        if (error) {
                            getUserLocation();
                        } else {
                            handlerLocation.removeCallbacksAndMessages(null);
                        }
                    }
                });
            }
        }, 10000);
    }


    /**
     * Sends currentLocation, set by checkLocation, together with the call uid and address parts
     * derived from it; each address field passes its own selector to getAddressFromLatLng. A JSON
     * error while building the body skips the request.
     */
    private void sendUserLocation(){


        try {

            JSONObject params = new JSONObject();
            params.put("latitude",currentLocation.getLatitude());
            params.put("longitude",currentLocation.getLongitude());
            params.put("user_id",dataSingleton.getInstance().currentHCP.id);
            params.put("uid",uid);
            params.put("address",getAddressFromLatLng(currentLocation,1));
            params.put("city",getAddressFromLatLng(currentLocation,2));
            params.put("location_state",getAddressFromLatLng(currentLocation,3));
            params.put("country",getAddressFromLatLng(currentLocation,4));
            params.put("zip",getAddressFromLatLng(currentLocation,5));
            ARHTTPClient.put("patient/geolocation", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {


                    try {
                        rsp.getString("result").equalsIgnoreCase("success");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });







        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Whether the device reports a camera flash; read once in onCreate and used after a camera
     * switch to decide if the flash button shows.
     */
    private boolean hasFlash;
    /**
     * Share of video packets lost in the last measured window, between 0 and 1.
     */
    private double mVideoPLRatio = 0.0d;
    /**
     * Received video bits per second over the last window; it is the only input to the quality
     * rating.
     */
    private long mVideoBw = 0;
    private static final int TEST_DURATION = 20;
    /**
     * Minimum number of seconds between two samples used for the bandwidth and loss figures.
     */
    private static final int TIME_WINDOW = 2;
    private long mStartTestTime = 0;
    /**
     * True from creation until the first checkVideoQuality; while true, the action buttons ignore
     * taps and the call views stay hidden.
     */
    public boolean initialTestInProgress = true; // for video quality detection
    public boolean isPaused = false;


    /**
     * Seconds of stats collected after the first callback before the connection is rated.
     */
    private static final int TIME_VIDEO_TEST = 6;




    /**
     * Opens a cancellable Loading dialog and keeps it in prog, where hideIndicator finds it.
     */
    public void showIndicator() {
        prog = ProgressDialog.show(this, null, "Loading...");
        prog.setCancelable(true);
    }

    ProgressDialog prog;

    public void hideIndicator() {

        if (prog != null) {
            prog.hide();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        // Keeps the display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Marks a call as active for other screens; onDestroy, hangupCall and the last dropped
        // stream clear it.
        dataSingleton.getInstance().inCall=true;
        dataSingleton.getInstance().isCallClosed=false;

        // The launching intent must carry these extras; getExtras returns null without them, and
        // the reads below then fail.
        Bundle extras = getIntent().getExtras();
        channel = extras.getString("channel");
        callerName = extras.getString("callerName");
        uid = extras.getString("uid");
        invite_token = extras.getString("invite_token");
        sessionId = extras.getString("sessionId");
        sessionToken = extras.getString("sessionToken");

        // The active call's ids go into dataSingleton, so code outside this screen can address the
        // same call.
        dataSingleton.getInstance().ActiveUid = uid;
        dataSingleton.getInstance().ActiveToken = invite_token;
        dataSingleton.getInstance().ActiveChannel = channel;




        thumbscontainer = (LinearLayout) findViewById(R.id.thumbscontainer);
        thumbsplaceholder = (LinearLayout) findViewById(R.id.thumbsplaceholder);
        flashToggle = (ImageView) findViewById(R.id.flashtoggle);



        started = new Date();

        flashToggle.setVisibility(View.GONE);


        // The key and mContainer must both be set before requestPermissions, which may build the
        // session and run calculateLayout on mContainer straight away.
        tokboxKey = new TinyDB(Global.getInstance()).getString("tokbox_api_key");
        mContainer = (ConstraintLayout) findViewById(R.id.main_container);


        requestPermissions();
        // Tells the other side this device is still loading the call.
        dataSingleton.getInstance().sendLoadingOnCall(uid,invite_token,channel);

        flashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Like the other action buttons, this does nothing during the quality test;
                // checkIfHidden also restarts the ten-second timer that fades the buttons.
                if (initialTestInProgress){
                    return;
                }


                showIndicator();
                checkIfHidden();

                // The flash change runs off the main thread; the chosen task sets isFlashOn and
                // the icon, and the indicator is hidden when it ends.
                if (isFlashOn)
                    new VideoChatActivity.FlashOff().execute();
                else
                    new VideoChatActivity.FlashOn().execute();


            }
        });

        findViewById(R.id.adddoctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (initialTestInProgress){
                    return;
                }

                checkIfHidden();

                addHcpToCall();

            }
        });


        findViewById(R.id.camtoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (initialTestInProgress){
                    return;
                }


                checkIfHidden();

                // The flag is flipped first, so it already names the camera being switched to. If
                // that is the front camera and the flash is on, the flash is turned off before the
                // camera cycles.
                frontCameraIsOn =!frontCameraIsOn;
                showIndicator();
                if (frontCameraIsOn && isFlashOn) {
                    new VideoChatActivity.FlashOffAndCycle().execute();
                }
                else {
                    new VideoChatActivity.Cycle().execute();
                }


                // The flash button appears only for the back camera, and only on devices that
                // report a flash.
                if (hasFlash){
                    if (frontCameraIsOn)
                        flashToggle.setVisibility(View.GONE);
                    else
                        flashToggle.setVisibility(View.VISIBLE);
                }




            }
        });


        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hangupCall();

            }
        });



        findViewById(R.id.mictoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (initialTestInProgress){
                    return;
                }

                checkIfHidden();
                toggleMic();



            }
        });

        findViewById(R.id.addnote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (initialTestInProgress){
                    return;
                }



                checkIfHidden();
                addNote();



            }
        });

        // The note button is hidden when dataSingleton says tags should not be added.
        if (dataSingleton.getInstance().hideAddTag){
            findViewById(R.id.addnote).setVisibility(View.GONE);
        } else {
            findViewById(R.id.addnote).setVisibility(View.VISIBLE);
        }


        findViewById(R.id.privtoggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (initialTestInProgress){
                    return;
                }


                checkIfHidden();

                togglePrivacy();



            }
        });



        // Read once here; the camera toggle uses it to decide whether the flash button can show.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");

        // A tap on the call area brings back the buttons or extends their visible time, except
        // during the test.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (initialTestInProgress){
                    return;
                }

                checkIfHidden();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares whatever link dataSingleton holds; getSession replaces it when its reply
                // carries external_link.
                shareLink(dataSingleton.getInstance().existingCallLink);

            }
        });
        // Both run while the permission dialog may still be open; neither depends on the OpenTok
        // session.
        getSession();
        enterVideoChannel();

        // First automatic fade of the action buttons, 14 seconds after creation; later fades are
        // scheduled by checkIfHidden.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                fadeButtons();

            }
        }, 14 * 1000);
        // The looping animation plays while the quality test runs; checkVideoQuality stops and
        // removes it.
        animV = (LottieAnimationView) findViewById(R.id.lottieview);

        animV.playAnimation();
        animV.setRepeatCount(LottieDrawable.INFINITE);

        // The call views stay hidden until the quality test ends.
        mContainer.setVisibility(View.INVISIBLE);
        thumbsplaceholder.setVisibility(View.INVISIBLE);

        // The publisher already exists here only when permissions were held at start and
        // requestPermissions built it.
        if (mPublisher != null && mPublisher.getView() != null) {
            mPublisher.getView().setVisibility(View.INVISIBLE);
        }


        findViewById(R.id.header_title).setVisibility(View.INVISIBLE);
        // Starts the repeating location check, whose first attempt runs ten seconds from now.
        getUserLocation();

    }

    /**
     * Hands the link to any app that accepts plain text, through the system chooser.
     */
    private void shareLink(String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Video Call Link");
        share.putExtra(Intent.EXTRA_TEXT, "Video Call Link \n" + link);

        startActivity(Intent.createChooser(share, "Share via"));
    }



    private long mAudioBw = 0;
    private double mAudioPLRatio = 0.0d;


    /**
     * Counters from the previous sample; checkVideoStats takes differences against them for each
     * window.
     */
    private long mPrevVideoPacketsLost = 0;
    private long mPrevVideoPacketsRcvd = 0;
    private double mPrevVideoTimestamp = 0.0d;
    private long mPrevVideoBytes = 0;

    /**
     * Set once the loopback subscriber exists, so onStreamCreated sets up the test only once.
     */
    boolean setupBandwidthCheck = false;

    // ===================================================
    // bandwidth check
    private long mPrevAudioPacketsLost = 0;
    private long mPrevAudioPacketsRcvd = 0;
    private double mPrevAudioTimestamp = 0.0d;
    private long mPrevAudioBytes = 0;



    /**
     * Rates the connection from mVideoBw, ends the initial test, applies the audio setting and
     * updates the signal icon; it runs on every stats callback after the test period.
     */
    private void checkVideoQuality() {
        if (mSession != null) {

            animV.cancelAnimation();
            animV.setVisibility(View.GONE);

            int qualityRating = 1;
            Log.i("check", "Check video quality stats data");

            // Thresholds in bits per second: 150000 and up gives 4, from 112500 gives 3, from
            // 75000 gives 2, and anything lower stays 1. Example: 90000 gives 2 and 60000 gives 1.
            if (mVideoBw >= 150000)
                qualityRating = 4;
            else if (mVideoBw >= 112500 && mVideoBw < 150000)
                qualityRating = 3;
            else if (mVideoBw >= 75000 && mVideoBw < 112500)
                qualityRating = 2;
            else if (mVideoBw <= 37500)
                Log.i("check", "Your bandwidth is too low for video");


            // The first rating reveals the call views hidden since onCreate.
            if (initialTestInProgress){

                mContainer.setVisibility(View.VISIBLE);
                thumbscontainer.setVisibility(View.VISIBLE);
                thumbsplaceholder.setVisibility(View.VISIBLE);


                if (mPublisher != null) {
                    mPublisher.getView().setVisibility(View.VISIBLE);
                }


                findViewById(R.id.header_title).setVisibility(View.VISIBLE);
            }






            // initialTestInProgress is still true on the first call, so audio stays off then; the
            // next stats callback, already past the test period, applies isAudioEnabled.
            if (mPublisher != null) {
                if (initialTestInProgress) {
                    mPublisher.setPublishAudio(false);
                } else {
                    mPublisher.setPublishAudio(isAudioEnabled);
                }
            }



            // Only the first rating can close the screen, since initialTestInProgress is cleared
            // just below; a paused screen is not closed.
            if (qualityRating <= 1 && !isPaused) {


                if (initialTestInProgress) {

                    mContainer.setVisibility(View.INVISIBLE);
                    thumbscontainer.setVisibility(View.INVISIBLE);
                    thumbsplaceholder.setVisibility(View.INVISIBLE);


                    if (mPublisher != null) {
                        mPublisher.getView().setVisibility(View.INVISIBLE);
                    }


                    findViewById(R.id.header_title).setVisibility(View.INVISIBLE);

                    finish();

                }
            }

            initialTestInProgress = false;

            // Later callbacks keep updating the icon as bandwidth changes.
            setupSignalBars(qualityRating);
        }

    }

    /**
     * Shows the icon for a rating from 0 to 4 and the network status text for ratings below 2; any
     * other value changes nothing.
     */
    private void setupSignalBars(int quality) {


        switch (quality) {

            case 0:
                findViewById(R.id.tvNetworkStatus).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign0);
                break;
            case 1:

                findViewById(R.id.tvNetworkStatus).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign1);
                break;
            case 2:
                findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign2);
                break;
            case 3:

                findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign3);
                break;
            case 4:
                findViewById(R.id.tvNetworkStatus).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.signal)).setImageResource(R.drawable.sign4);
                break;
        }


    }



    /**
     * Starts true, and the flash button starts hidden to match.
     */
    boolean frontCameraIsOn = true;
    private ConstraintLayout mContainer;
    private boolean isFlashOn = false;

    /**
     * Switches cameras through CustomVideoCapturer off the main thread, then hides the indicator
     * on the main thread; the returned string only reaches onPostExecute.
     */
    class Cycle extends AsyncTask<Void, Integer, String> {
        String TAG = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {




                ((CustomVideoCapturer)mPublisher.getCapturer()).cycleCamera();


            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            hideIndicator();
            super.onPostExecute(result);

        }



    }


    /**
     * Turns the flash off in the background, then 300 ms after finishing starts a Cycle task and
     * sets the flash-off icon; the indicator is left for that Cycle to hide.
     */
    class FlashOffAndCycle extends AsyncTask<Void, Integer, String> {
        String TAG = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(false);
            isFlashOn = false;

            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new VideoChatActivity.Cycle().execute();
                    ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashoff);

                }
            },300);

            super.onPostExecute(result);

        }



    }


    /**
     * Turns the flash off in the background, then sets the icon and hides the indicator on the
     * main thread.
     */
    class FlashOff extends AsyncTask<Void, Integer, String> {
        String TAG = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {

            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(false);
            isFlashOn = false;

            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            hideIndicator();
            ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashoff);
            super.onPostExecute(result);
        }

    }





    /**
     * Turns the flash on in the background, then sets the icon and hides the indicator on the main
     * thread.
     */
    class FlashOn extends AsyncTask<Void, Integer, String> {
        String TAG = getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {


            ((CustomVideoCapturer)mPublisher.getCapturer()).toggleFlashLight(true);
            isFlashOn = true;

            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            hideIndicator();
            ((ImageView) findViewById(R.id.flashtoggle)).setImageResource(R.drawable.flashon);
            super.onPostExecute(result);

        }


    }








    /**
     * Keeps the action buttons visible for ten seconds after a tap: a pending fade is cancelled,
     * hidden buttons fade back in, and a new fade is scheduled. A tap during a 300 ms fade-out is
     * ignored.
     */
    private void checkIfHidden() {

        if (isDissapearing) return;

        if (runnable != null)
            handler.removeCallbacks(runnable);

        // isDissapearing is false at this point, so only buttonsAreHidden picks the branch; both
        // branches schedule the same fade.
        if (buttonsAreHidden || isDissapearing) {
            isDissapearing = false;
            showButtons();
            handler = new Handler();
            runnable = new Runnable() {
                public void run() {
                    if (!buttonsAreHidden)
                        fadeButtons();
                }
            };
            // 5000 * 2 is ten seconds; the check in the runnable skips the fade if the buttons are
            // already hidden.
            handler.postDelayed(runnable, 5000 * 2);

        } else {

            handler = new Handler();
            runnable = new Runnable() {
                public void run() {
                    if (!buttonsAreHidden)
                        fadeButtons();
                }
            };
            handler.postDelayed(runnable, 5000 * 2);

        }
    }

    /**
     * isDissapearing marks the 300 ms fade-out; when it ends the buttons are marked hidden and
     * made invisible, because the animation alone leaves them in the layout.
     */
    private void fadeButtons() {
        Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);

        findViewById(R.id.headeractions).startAnimation(aniFade);


        Handler h = new Handler();
        isDissapearing = true;
        h.postDelayed(new Runnable() {
            public void run() {
                buttonsAreHidden = true;
                isDissapearing = false;
                findViewById(R.id.headeractions).setVisibility(View.INVISIBLE);
            }
        }, 300);
    }


    /**
     * buttonsAreHidden turns false only after the 300 ms fade-in, so a tap in that window still
     * sees the buttons as hidden.
     */
    private void showButtons(){
        if (buttonsAreHidden) {
            findViewById(R.id.headeractions).setVisibility(View.VISIBLE);
            Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);

            findViewById(R.id.headeractions).startAnimation(aniFade);



            Handler h = new Handler();

            h.postDelayed(new Runnable() {
                public void run() {
                    buttonsAreHidden = false;
                }
            }, 300);
        }
    }

    /**
     * Handler and runnable of the pending automatic fade, kept so checkIfHidden can cancel it.
     */
    Runnable runnable;
    Handler handler = new Handler();
    boolean buttonsAreHidden = false;
    boolean isDissapearing = false;


    /**
     * Opens the note dialog and, at the same time, creates a note tag on the server at the current
     * call offset. tempTagId stays empty until the tag request succeeds, so a Done tapped before
     * that keeps the text in pendingNote, and the tag's reply sends it.
     */
    private void addNote() {


        // Cleared so a tag id or a note from a previous note is not reused.
        tempTagId = "";
        pendingNote = "";


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.add_note);
        final EditText txt_dialog = (EditText) dialog.findViewById(R.id.txt_dia);
        final TextView countLbl = (TextView) dialog.findViewById(R.id.count);
        txt_dialog.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Shows how many of 500 characters remain. Example: 120 typed characters show 380
                // characters left.
                int charNumber = 500-s.length();

                countLbl.setText(charNumber + " characters left");
            }
        });
        TextView cancel_btn = (TextView) dialog.findViewById(R.id.cancel);
        TextView done_btn = (TextView) dialog.findViewById(R.id.done);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        done_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty note keeps the dialog open and shows a prompt instead.
                if (txt_dialog.getText().toString().isEmpty()) {
                    simpleDialog("Please type a note.");
                } else {
                    dialog.dismiss();
                    // tempTagId stays empty until the tag request below succeeds; the text then
                    // waits in pendingNote for that reply.
                    if (tempTagId.isEmpty()) {
                        pendingNote = txt_dialog.getText().toString();
                    } else {
                        addNoteFinished(tempTagId,txt_dialog.getText().toString());
                    }
                }

            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The size attributes are applied after show, once the dialog window exists, so the dialog
        // spans the screen width.
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);


        RequestParams params = new RequestParams();


        // videoTimestamp must hold the call's start as whole seconds in digits, or parseLong
        // throws. Example: now 1700 s and start 1640 s give a tag offset of 60.
        Long whenStarted = Long.parseLong(dataSingleton.getInstance().videoTimestamp);

        params.put("timestamp",  ""+(System.currentTimeMillis()/1000L-whenStarted));
        params.put("type", "note");

        // The tag is created while the user is still typing, so the note can be attached to it as
        // soon as Done is tapped.
        ARHTTPClient.post("video-session/"+dataSingleton.getInstance().videoId+"/tags", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {


                Log.w("rsp",rsp.toString());

                String result = "";
                JSONObject data = null;

                try {
                    result = rsp.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                if (result.equalsIgnoreCase("success")) {
                    try {
                        data = rsp.getJSONObject("data");
                        JSONObject tag = data.getJSONObject("tag");
                        tempTagId = tag.getString("id");
                        // A note finished before this reply is sent now and cleared, so it goes
                        // out once.
                        if (!pendingNote.isEmpty()) {
                            addNoteFinished(tempTagId,pendingNote);
                            pendingNote = "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            }
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {



                // On failure the dialog closes; a note already in pendingNote is not sent, and the
                // next addNote clears it.
                hideIndicator();
                dialog.dismiss();
            }
        });


    }




    /**
     * Sends the note text to the tag with a PUT; an empty note is only logged. The indicator shows
     * until the reply, and a success shows a toast.
     */
    private void addNoteFinished(String tempTagId, String note) {

        if (note.isEmpty()){
            Log.w("addNoteFinished",tempTagId+" note"+note);
        } else {



            JSONObject notesJSON = new JSONObject();
            try {
                notesJSON.put("notes",note);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showIndicator();
            ARHTTPClient.put("video-session/"+dataSingleton.getInstance().videoId+"/tags/"+tempTagId, notesJSON, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {


                    Log.w("rsp",rsp.toString());

                    hideIndicator();

                    Toast.makeText(VideoChatActivity.this, "Success!", Toast.LENGTH_SHORT).show();


                }
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    hideIndicator();
                }
            });

        }
    }



    /**
     * Turns the cumulative counters into per-window figures. Example: a 2.5 s window with 50000
     * new bytes gives 8 * 50000 / 2.5 = 160000 bps; 5 packets lost and 95 received give a loss
     * ratio of 5 / 100 = 0.05.
     */
    private void checkVideoStats(SubscriberKit.SubscriberVideoStats stats) {

        double timestampInSec = stats.timeStamp/1000.0;
        // The first callback only seeds the timestamp and byte count, so its window length is zero
        // and nothing is computed yet.
        if (mPrevVideoTimestamp == 0) {
            mPrevVideoTimestamp = timestampInSec;
            mPrevVideoBytes = stats.videoBytesReceived;
        }

        if ((timestampInSec - mPrevVideoTimestamp) >= TIME_WINDOW) {

            // The loss ratio is computed from the second window on, once earlier packet counts
            // exist; a window with no packets keeps the old ratio.
            if (mPrevVideoPacketsRcvd != 0) {
                long pLostDiff = stats.videoPacketsLost - mPrevVideoPacketsLost;
                long pktsDiff = (stats.videoPacketsReceived - mPrevVideoPacketsRcvd) + pLostDiff;
                if (pktsDiff > 0) {
                    mVideoPLRatio = (double)pLostDiff/(double)pktsDiff;
                }
            }

            mPrevVideoPacketsLost = stats.videoPacketsLost;
            mPrevVideoPacketsRcvd = stats.videoPacketsReceived;

            // The window is at least TIME_WINDOW seconds long here, so the divisor is never zero.
            mVideoBw = (long) ((8 * (stats.videoBytesReceived - mPrevVideoBytes)) / (timestampInSec - mPrevVideoTimestamp));

            mPrevVideoTimestamp = timestampInSec;
            mPrevVideoBytes = stats.videoBytesReceived;

            Log.i("stats", "Video bandwidth (bps): " + mVideoBw +
                    " Video Bytes received: " + stats.videoBytesReceived +
                    " Video packet lost: " + stats.videoPacketsLost +
                    " Video packet loss ratio: " + mVideoPLRatio);

        }
    }

    /**
     * The call's channel as this screen entered it, with the listeners it put there. All stay null
     * while the Ably client was not connected, and then there is no presence to leave.
     */
    Channel videoChannel;
    Channel.MessageListener videoListener;
    Presence.PresenceListener videoPresenceListener;

    /**
     * Detaches only the listeners this screen added, leaving other listeners on the shared channel
     * in place; before any entry it does nothing.
     */
    private void removeVideoListeners() {
        if (videoChannel != null) {
            videoChannel.unsubscribe(videoListener);
            videoChannel.presence.unsubscribe(videoPresenceListener);
        }
    }

    /**
     * Subscribes to the call's Ably channel and enters its presence, but only while the shared
     * client is connected; otherwise nothing happens and videoChannel keeps its earlier value.
     */
    void enterVideoChannel(){

        if (dataSingleton.getInstance().isAblyConnected) {
            // The listeners of an earlier entry come off first, so each message is handled once.
            removeVideoListeners();
            // The channel goes both into dataSingleton and into videoChannel, so hangupCall,
            // onBackPressed and onDestroy use the one this screen entered.
            dataSingleton.getInstance().channelVideo = dataSingleton.getInstance().client.channels.get(channel);
            videoChannel = dataSingleton.getInstance().channelVideo;
            try {
                dataSingleton.getInstance().channelVideo.subscribe(videoListener = new Channel.MessageListener() {
                    @Override
                    public void onMessage(Message message) {

                        Log.w("new Message", message.name);

                        String name = message.name;

                        // Names containing connected are skipped first, so a name holding both
                        // connected and sync is not handled as a sync.
                        if (!name.contains("connected")){

                            if (name.contains("sync")){
                                boolean isChange = curtain_mode;

                                try {
                                    // The data must be JSON with a boolean curtain_mode; otherwise
                                    // curtain_mode keeps its last value, and the update below
                                    // still runs with it.
                                    JSONObject cloudData = new JSONObject(message.data.toString());
                                    curtain_mode = cloudData.getBoolean("curtain_mode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A remote sync overrides the local privacy state and icon, then
                                // the layout is redrawn, on the main thread: messages come on the
                                // realtime thread.
                                runOnUiThread(new Runnable() { public void run() {
                                isPrivacyEnabled = curtain_mode;
                                if (curtain_mode){
                                    ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainon);
                                } else {
                                    ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainoff);
                                }

                               calculateLayout();
                               syncVideo();
                                }});
                            } else if (name.contains("leave")) {


                                Date currentDate = new Date();
                                long diff = currentDate.getTime() - started.getTime();
                                if (TimeUnit.MILLISECONDS.toSeconds(diff)>3){
                                    if (mSubscribers.size()>0){
                                    }
                                }
                            }

                        }


                    }
                });

                // Enters presence with the payload dataSingleton builds; both callbacks only log
                // the result.
                dataSingleton.getInstance().channelVideo.presence.enter(dataSingleton.getInstance().encodeHash(dataSingleton.getInstance().presenseMessage()), new CompletionListener() {
                    @Override
                    public void onSuccess() {

                        Log.w("connected","a");

                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {

                        Log.w("connected","a");

                    }
                });



                dataSingleton.getInstance().channelVideo.presence.subscribe(PresenceMessage.Action.enter, videoPresenceListener = new Presence.PresenceListener() {
                    @Override
                    public void onPresenceMessage(PresenceMessage presenceMessage) {

                    }
                });

            } catch (AblyException e) {
                e.printStackTrace();
            }
        }

    }


    void setPrivacy(){

        if (!userIsVisible) {
            if (isPrivacyEnabled) {
                ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainoff);
                thumbsplaceholder.getChildAt(thumbsplaceholder.getChildCount()-1).setVisibility(View.VISIBLE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                findViewById(R.id.publisher_view_id).setVisibility(View.INVISIBLE);
            } else {
                ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainon);
                thumbsplaceholder.getChildAt(thumbsplaceholder.getChildCount()-1).setVisibility(View.INVISIBLE);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(true);
                ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(false);
                findViewById(R.id.publisher_view_id).setVisibility(View.VISIBLE);
            }
        } else if (isPrivacyEnabled) {
            ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainon);
            findViewById(R.id.audiomode_main).setVisibility(View.VISIBLE);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            findViewById(R.id.publisher_view_id).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainon);
            findViewById(R.id.audiomode_main).setVisibility(View.GONE);
            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
            findViewById(R.id.publisher_view_id).setVisibility(View.VISIBLE);
        }

    }



    /**
     * Flips the local curtain state, updates its icon and sends the new state with uid through
     * dataSingleton; a later sync message on the channel sets the state again.
     */
    private void togglePrivacy(){

        isPrivacyEnabled =!isPrivacyEnabled;
        if (isPrivacyEnabled)
            ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainon);
        else
            ((ImageView)findViewById(R.id.privtoggle)).setImageResource(R.drawable.iconcurtainoff);


        dataSingleton.getInstance().toggleCurtain(isPrivacyEnabled,uid);

    }




    /**
     * Flips audio publishing and its icon; it relies on mPublisher, which the mic button cannot
     * reach during the test.
     */
    private void toggleMic(){

        isAudioEnabled =!isAudioEnabled;

        mPublisher.setPublishAudio(isAudioEnabled);

        if (isAudioEnabled)
            ((ImageView)findViewById(R.id.mictoggle)).setImageResource(R.drawable.micon);
        else
            ((ImageView)findViewById(R.id.mictoggle)).setImageResource(R.drawable.micoff);


    }

    /**
     * Ends the call from this side: the shared flags are set to closed, the session is torn down,
     * the deny signal goes out, and presence is left before the screen finishes.
     */
    private void hangupCall(){
        dataSingleton.getInstance().inCall=false;
        dataSingleton.getInstance().isCallClosed=true;

        forceLeaving = true;

        // Disconnecting here sets mPublisher to null, so the onPause that follows finish has
        // nothing to unpublish.
        disconnectSession();

        dataSingleton.getInstance().denyCall(uid,invite_token,channel);
        dataSingleton.getInstance().calledFromThisDevice = false;
        try {


            // The presence leave is asynchronous; finish does not wait for its callback. It goes to
            // the channel this screen entered, if any.
            if (videoChannel != null) {
                videoChannel.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Log.w("rsp","rsp");
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Log.w("rsp","rsp");
                    }
                });
            }
        } catch (AblyException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * super.onBackPressed finishes the screen, so onPause disconnects the session; the deny signal
     * and presence leave match hangupCall, while isCallClosed is left as it was.
     */
    @Override
    public void onBackPressed() {


        super.onBackPressed();

        dataSingleton.getInstance().inCall=false;
        dataSingleton.getInstance().denyCall(uid,invite_token,channel);
        dataSingleton.getInstance().calledFromThisDevice = false;
        try {


            if (videoChannel != null) {
                videoChannel.presence.leave(new CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Log.w("rsp","rsp");
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Log.w("rsp","rsp");
                    }
                });
            }
        } catch (AblyException e) {
            e.printStackTrace();
        }
        finish();
    }


    /**
     * Reattaches every video view to its slot for the current mode. The full-screen view goes into
     * main_container; thumbnails go in at index 0 of thumbscontainer, so they end up in reverse
     * list order, each with a new placeholder at index 0 of thumbsplaceholder so the two strips
     * keep matching indexes. Example, local view as thumbnail with subscribers A, B and C:
     * thumbscontainer becomes C, B, local, and A fills the screen.
     */
    void fixUI(){


        // Placeholders are rebuilt from scratch on each pass.
        thumbsplaceholder.removeAllViews();


        if (!userIsVisible) {


            if (mPublisher != null) {
                // A view can have only one parent, so each is removed from its old one before
                // being added again.
                ViewGroup viewGroup = (ViewGroup) mPublisher.getView().getParent();
                if (viewGroup != null)
                    viewGroup.removeView(mPublisher.getView());

                // The local thumbnail is appended, so it ends up last, after the subscriber
                // thumbnails inserted at index 0.
                thumbscontainer.addView(mPublisher.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                View v = getLayoutInflater().inflate(R.layout.list_video_item, null);
                v.setVisibility(View.INVISIBLE);

                thumbsplaceholder.addView(v, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
            }
        } else {


            if (mPublisher != null) {



                ViewGroup viewGroup = (ViewGroup) mPublisher.getView().getParent();
                if (viewGroup != null)
                    viewGroup.removeView(mPublisher.getView());

                mContainer.addView(mPublisher.getView());

                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);


            }

        }




        for (int i = 0; i < mSubscribers.size(); i++) {
            Subscriber s = mSubscribers.get(i);

            ViewGroup viewGroup = (ViewGroup) s.getView().getParent();
            if (viewGroup != null)
                viewGroup.removeView(s.getView());

            // Ids come from subscriber_view_ids by list index, so after a swap each view takes the
            // id of its new position; calculateLayout finds the views by these ids.
            s.getView().setId(getResIdForSubscriberIndex(i));



            if (userIsVisible){


               thumbscontainer.addView(s.getView(),0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                View v = getLayoutInflater().inflate(R.layout.list_video_item,null);
                v.setVisibility(View.INVISIBLE);

                thumbsplaceholder.addView(v,0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) s.getView()).setZOrderOnTop(true);


            } else {


                // Index 0 fills the screen and the rest become thumbnails.
                if (i==0){

                    mContainer.addView(s.getView());
                    ((GLSurfaceView) s.getView()).setZOrderOnTop(false);
                    ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(true);
                } else {


                    if (mSubscribers.size()==1){

                    } else {
                        thumbscontainer.addView(s.getView(),0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                        View v = getLayoutInflater().inflate(R.layout.list_video_item,null);
                        v.setVisibility(View.INVISIBLE);

                        thumbsplaceholder.addView(v,0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                        ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                    }




                }

            }



        }





        // Layout and visibility are worked out only after every view sits in its new parent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {



                calculateLayout();



                syncVideo();



            }
        });




    }


    /**
     * Looks up the view id at index in subscriber_view_ids and returns 0 when the array has no
     * entry there; the TypedArray is recycled after each read.
     */
    private int getResIdForSubscriberIndex(int index) {
        TypedArray subscriberViewContainers = getResources().obtainTypedArray(R.array.subscriber_view_ids);
        int resId = subscriberViewContainers.getResourceId(index, 0);
        subscriberViewContainers.recycle();
        return resId;
    }

    private Session mSession;
    private Publisher mPublisher;
    /**
     * Remote subscribers in display order: index 0 fills the screen when userIsVisible is false,
     * and tapping a thumbnail swaps it into index 0.
     */
    private ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();
    /**
     * Maps each subscribed stream to its subscriber so a dropped stream can be traced back to its
     * view.
     */
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<Stream, Subscriber>();
    ImageView flashToggle;
    String tokboxKey = "";

    /**
     * Builds constraints that make the full-screen view fill main_container, sets the surface
     * z-orders, sizes thumbnails and placeholders, and reattaches the tap handlers that switch
     * which view fills the screen.
     */
    private void calculateLayout(){

        ConstraintSetHelper helper = new ConstraintSetHelper(R.id.main_container);


        int width = thumbscontainer.getWidth();

        int childCount = mSubscribers.size();

        // Thumbnails are 330 pixels square unless the subscribers would not fit the strip.
        // Example: width 900 with 3 subscribers gives 990 > 900, so 300; with no subscribers 0 is
        // never greater, and 330 stays.
        int viewWidth = 330;


            if ((childCount * viewWidth)>width){
                viewWidth = width/childCount;
            }





            if (userIsVisible) {
                if (mPublisher!=null){


                    // The header shows the published stream's name once the stream exists and has
                    // one.
                    if (mPublisher.getStream()!=null) {
                        if (mPublisher.getStream().getName() != null) {
                            ((TextView) findViewById(R.id.header_title)).setText(mPublisher.getStream().getName());
                        }
                    }


                    // The local view is constrained to the full width and height of
                    // main_container.
                    helper.layoutViewAllContainerWide(R.id.publisher_view_id, R.id.main_container);
                    helper.layoutViewAllContainerHeight(R.id.publisher_view_id, R.id.main_container);
                    ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                    ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                }



                for (int i=0; i<mSubscribers.size(); i++){
                    ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderOnTop(true);
                    ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderMediaOverlay(false);


                }


            } else {
                // Header and constraints follow the subscriber at activePublisher; with no
                // subscribers only the z-orders below are set.
                if (childCount>0) {
                    ((TextView) findViewById(R.id.header_title)).setText(mSubscribers.get(activePublisher).getStream().getName());
                    helper.layoutViewAllContainerWide(getResIdForSubscriberIndex(activePublisher), R.id.main_container);
                    helper.layoutViewAllContainerHeight(getResIdForSubscriberIndex(activePublisher), R.id.main_container);



                }


                if (mPublisher!=null) {
                    ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                    ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                }


                for (int i=0; i<mSubscribers.size(); i++) {
                    if (i == 0) {


                        ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderOnTop(false);
                        ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderMediaOverlay(true);
                    } else {

                        ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderOnTop(true);
                        ((GLSurfaceView) findViewById(getResIdForSubscriberIndex(i))).setZOrderMediaOverlay(false);

                    }
                }
            }


            setupLayoutParams(viewWidth);



            for (int i = 0; i < mSubscribers.size(); i++) {
                // The index is copied into a local so each listener keeps the position it was
                // built for; a later layout pass replaces the listeners after any reorder.
                int subscriberIndex = i;
                Subscriber s = mSubscribers.get(i);




                s.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the full-screen subscriber toggles the buttons; tapping any
                        // other subscriber swaps it to index 0, makes it full screen and rebuilds
                        // the layout.
                        if (subscriberIndex == 0 && !userIsVisible) {
                            if (!buttonsAreHidden)
                                fadeButtons();
                            else
                                checkIfHidden();
                        } else {
                           Collections.swap(mSubscribers,0,subscriberIndex);
                            userIsVisible = false;
                            fixUI();
                            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(false);
                            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(true);
                        }
                    }
                });

            }


            if (mPublisher!=null) {
                mPublisher.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Tapping the local view while it fills the screen toggles the buttons;
                        // while it is a thumbnail, the tap makes it full screen.
                        if (userIsVisible) {
                            if (!buttonsAreHidden)
                                fadeButtons();
                            else
                                checkIfHidden();
                        } else {
                            userIsVisible = true;
                            fixUI();
                            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderOnTop(false);
                            ((GLSurfaceView) findViewById(R.id.publisher_view_id)).setZOrderMediaOverlay(true);
                        }

                    }
                });
            }

            // Placeholders take the same square size as the thumbnails, so a hidden view's slot
            // keeps its size.
            for (int i = 0; i<thumbsplaceholder.getChildCount(); i++) {
                View viewToSet = thumbsplaceholder.getChildAt(i);
                viewToSet.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewWidth));

            }

        // The constraints are applied to main_container only, so thumbnail sizes come from their
        // LinearLayout parameters.
        helper.applyToLayout(mContainer, false);
        mContainer.requestLayout();

        }







    /**
     * Thumbnails are put on top of the window and the full-screen surface becomes a media overlay
     * beneath them, so thumbnails draw over the main video; only thumbnails get a square viewWidth
     * size, and full-screen views keep the sizing the constraint set gives them.
     */
    private void setupLayoutParams(int viewWidth){

        if (mPublisher!=null) {
            if (userIsVisible) {

                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);


            } else {

                ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(false);
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);

                mPublisher.getView().setLayoutParams(new LinearLayout.LayoutParams(viewWidth,viewWidth));


            }
        }


            for (int i = 0; i < mSubscribers.size(); i++) {
                Subscriber s = mSubscribers.get(i);



                if (userIsVisible) {
                    ((GLSurfaceView) s.getView()).setZOrderOnTop(true);
                    ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);

                    s.getView().setLayoutParams(new LinearLayout.LayoutParams(viewWidth,viewWidth));

                } else {
                    if (i == 0) {


                        ((GLSurfaceView) s.getView()).setZOrderOnTop(false);
                        ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(true);
                    } else {
                        ((GLSurfaceView) s.getView()).setZOrderMediaOverlay(false);
                        ((GLSurfaceView) s.getView()).setZOrderOnTop(true);


                        s.getView().setLayoutParams(new LinearLayout.LayoutParams(viewWidth,viewWidth));

                    }

                }
            }


    }

    /**
     * Opens the participant picker for this call's uid; addingHCP keeps onPause and onResume from
     * pausing the session while the picker is open.
     */
    void addHcpToCall(){

        addingHCP= true;
        Intent i = new Intent(this,SelectHcpActivity.class);
        i.putExtra("channeluid",uid);
        startActivity(i);
    }


    /**
     * Unsubscribes each listed subscriber, unpublishes and drops the publisher, then disconnects;
     * a null session means nothing was started. mPublisher is null afterwards.
     */
    private void disconnectSession() {
        if (mSession == null) {
            return;
        }

        if (mSubscribers.size() > 0) {
            for (Subscriber subscriber : mSubscribers) {
                if (subscriber != null) {
                    mSession.unsubscribe(subscriber);
                }
            }
        }

        if (mPublisher != null) {
            mSession.unpublish(mPublisher);
            mPublisher = null;
        }
        mSession.disconnect();
    }

    /**
     * Toggles the tvReconnect notice, using GONE on hide so it takes no space.
     */
    private void showReconnectionDialog(boolean show){
        if (show) {
            findViewById(R.id.tvReconnect).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.tvReconnect).setVisibility(View.GONE);
        }
    }
}
