/*
 * Plays the video at the "url" extra, starting at the "seek" extra in seconds. With an "end_time"
 * extra it plays a shared clip: no controls are attached, and once the player is prepared a
 * background thread keeps playback inside the clip and closes the activity at its end. Without
 * that extra, a standard MediaController is attached. The close button stops playback and
 * finishes. simpleDialog shows a centred message with an OK button.
 */
package com.zalvalor.freestate.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.zalvalor.freestate.R;

public class MediaPlayerActivity extends Activity {

    /**
     * Clip bounds in milliseconds. With seek "30" and end_time "60": endTime is 60000 and
     * startTime is 30000 - 5000 = 25000. With seek "0", startTime stays 0.
     */
    int startTime, endTime;
    boolean isSharedVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        Intent intent = getIntent();
        final String videoUrl = intent.getStringExtra("url");
        final String seekTime = intent.getStringExtra("seek");

        if (intent.hasExtra("end_time")) { //For sharing video
            isSharedVideo = true;
            // A non-numeric end_time throws here; zero means the clip has no end.
            endTime = Integer.parseInt(intent.getStringExtra("end_time")) * 1000;
            startTime = Integer.parseInt(seekTime);
            if (startTime > 0) {
                startTime = Integer.parseInt(seekTime) * 1000 - (5 * 1000);
            }
        }

        final VideoView videoView = (VideoView) findViewById(R.id.video);
        if (!isSharedVideo) {
            MediaController mc = new MediaController(this);
            mc.setAnchorView(videoView);
            videoView.setMediaController(mc);
        }

        videoView.setVideoPath(videoUrl);
        videoView.start();

        // "seek" is required in both modes; a missing or non-numeric value throws
        // NumberFormatException.
        final int seekMillis = Integer.parseInt(seekTime) * 1000;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e("t", "Duration = " + videoView.getDuration());
                if (isSharedVideo) {
                    // Polls the position until the end of the video. Positions before startTime
                    // jump to seekMillis, not startTime: with seek 30, anything under 25 s moves
                    // to 30 s. Reaching endTime, unless it is 0, stops playback and closes the
                    // activity.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                do {
                                    Log.e("t", "Current Duration = " + videoView.getCurrentPosition());
                                    // Rejects the clip when the video is shorter than the seek
                                    // point or a nonzero end lies before it. For example, seek 30
                                    // with end_time 20 gives 20000 < 30000, so playback stops, a
                                    // toast is shown and the activity closes.
                                    if (videoView.getDuration() < seekMillis || (endTime < seekMillis && endTime != 0)) {
                                        videoView.stopPlayback();
                                        MediaPlayerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.invalid_time_video_share), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        finish();
                                    } else {
                                        if (videoView.getCurrentPosition() < startTime) {
                                            videoView.seekTo(seekMillis);
                                        } else if (endTime != 0 && videoView.getCurrentPosition() >= endTime) {
                                            if (videoView != null && videoView.isPlaying()) {
                                                videoView.stopPlayback();
                                            }
                                            finish();
                                        }
                                    }

                                } while (videoView.getCurrentPosition() < videoView.getDuration());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        // Requests the starting position for both modes; in shared mode the polling thread also
        // enforces it later.
        videoView.seekTo(seekMillis);

        findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                finish();
            }
        });
    }

    /**
     * Shows a non-cancelable message whose only button, OK, just dismisses it.
     */
    public void simpleDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        TextView textView = alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        float dp = 3f;
        // Converts 3 dp of extra line spacing to pixels; at density 2 this adds 6 px between
        // lines.
        float fpixels = this.getResources().getDisplayMetrics().density * dp;
        tv.setLineSpacing(fpixels, 1);

        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(getResources().getColor(R.color.black));

        // Sets the OK button text to black.
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(getResources().getColor(R.color.black));
    }
}
