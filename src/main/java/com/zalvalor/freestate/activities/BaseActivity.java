package com.zalvalor.freestate.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.CustomFontActivity;
import com.zalvalor.freestate.singleton.dataSingleton;

/**
 * Superclass of the app's screens: progress indicators, a message dialog, hiding the keyboard,
 * and the connection and existing-call banners of layouts that include status_banner. Every UI
 * change is posted with runOnUiThread, because dataSingleton calls in from realtime and timer
 * threads.
 */
public class BaseActivity extends CustomFontActivity {

    /**
     * The "Loading..." indicator. Subclasses dismiss it in onDestroy.
     */
    protected ProgressDialog prog;
    ProgressDialog progNew;
    ProgressDialog progCalling;

    /**
     * A second show while the indicator is up does nothing, so one hide always clears it.
     */
    public void showIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prog != null && prog.isShowing()) {
                    return;
                }
                prog = showProgress("Loading...");
            }
        });
    }

    public void hideIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(prog);
            }
        });
    }

    /**
     * A separate indicator, so it does not interfere with prog.
     */
    public void showIndicatorNew() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progNew != null && progNew.isShowing()) {
                    return;
                }
                progNew = showProgress("Loading...");
            }
        });
    }

    public void hideIndicatorNew() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(progNew);
            }
        });
    }

    /**
     * Shown while an invite is published. hideCalling clears it when the invite comes back and
     * the ringing screen opens. It is cancelable, so back also closes it.
     */
    public void showIndicatorCalling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progCalling != null && progCalling.isShowing()) {
                    return;
                }
                progCalling = showProgress("Calling...");
            }
        });
    }

    public void hideCalling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(progCalling);
            }
        });
    }

    /**
     * Returns null, and shows nothing, once the activity is finishing or gone.
     */
    private ProgressDialog showProgress(String message) {
        if (isFinishing() || isDestroyed()) {
            return null;
        }
        ProgressDialog dialog = ProgressDialog.show(this, null, message);
        dialog.setCancelable(true);
        return dialog;
    }

    private void dismissProgress(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void simpleDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Shows dataSingleton's current connection status. None has an empty title and hides the
     * banner; every other status, Connected included, stays until the next update (the connection
     * timer puts a connected app back to None within 10 s). Layouts without the banner are left
     * alone.
     */
    public void updateBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View banner = findViewById(R.id.status_banner);
                if (banner == null) {
                    return;
                }
                String title = dataSingleton.getInstance().getBannerStatusTitle();
                if (title.isEmpty()) {
                    banner.setVisibility(View.GONE);
                    return;
                }
                banner.setBackgroundColor(Color.parseColor(dataSingleton.getInstance().getStatusBannerBackgroundHex()));
                ((TextView) findViewById(R.id.status_banner_title)).setText(title);
                ((TextView) findViewById(R.id.status_banner_message)).setText(dataSingleton.getInstance().getBannerStatusMessage());
                banner.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * status is true when getExistingCall found a session this user is still in. Tapping the
     * banner hides it and rejoins that session with the stored existingCall values.
     */
    public void updateExistingCallBanner(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View banner = findViewById(R.id.existing_call_banner);
                if (banner == null) {
                    return;
                }
                banner.setVisibility(status ? View.VISIBLE : View.GONE);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                        dataSingleton data = dataSingleton.getInstance();
                        if (data.existingCalluid.isEmpty()) {
                            return;
                        }
                        // The video id and timestamp are what the call screen's notes use, as
                        // the ringing screen sets them from its session.
                        data.videoId = data.existingCallvideoID;
                        data.videoTimestamp = data.existingCalltimestamp;
                        data.startVideoChat(data.existingCallroom, "", data.existingCalluid,
                                data.existingCallinviteToken, data.existingCallsessionID, data.existingCalltoken);
                    }
                });
            }
        });
    }
}
