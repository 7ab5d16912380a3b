/*
 * Shows a single video in a layout built in code, with a VideoView centred in a FrameLayout and a
 * MediaController, and starts playback at once. With no source extra, it closes immediately.
 */
package com.cylevel.youchat.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays one video full screen. The intent names it by "media.source", a local file path when
 * "media.type" is 1 and a url when it is 2.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        // With full width, wrap-content height and centre gravity, the video sits vertically
        // centred on the screen.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        String source = getIntent().getStringExtra("media.source");
        if (source == null) {
            finish();
            return;
        }
        // Any type other than 1, including a missing extra (which defaults to 2), is parsed as a
        // URI string rather than used as a file path.
        int type = getIntent().getIntExtra("media.type", 2);
        videoView.setVideoURI(type == 1 ? Uri.fromFile(new File(source)) : Uri.parse(source));
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.start();
    }

    @Override
    protected void onPause() {
        // Pauses playback whenever the activity leaves the foreground.
        videoView.pause();
        super.onPause();
    }
}
