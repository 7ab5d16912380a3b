/*
 * Shows a play button and a 0–100 seek bar for one audio clip, and drives the shared AudioPlayer
 * singleton from them. The view counts itself as the current track when its audioId matches the id
 * returned by the player's onStart(), ignoring case. It receives start, progress and stop
 * callbacks as the player's listener, and the playing flag follows those callbacks. The progress
 * field keeps the last seek bar value and is handed back to the player as the resume position.
 */
package com.cylevel.youchat.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.cylevel.youchat.R;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AudioPlayer;

import java.io.File;

public class AudioPlayerView extends FrameLayout 
        implements AudioPlayer.PlaybackListener, SeekBar.OnSeekBarChangeListener {

    private ImageButton playButton;
    private SeekBar seekBar;
    private Runnable playStartCallback;

    private String audioId;
    private String audioPath;
    private int progress;
    private boolean playing;
    private boolean tracking;


    public AudioPlayerView(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        inflate(getContext(), R.layout.view_media_audio, this);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(100);
        playButton = findViewById(R.id.imageButton);
        seekBar.setEnabled(false);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayer player = AudioPlayer.getInstance();
                // With a local file present, a tap on the current track toggles between stop and
                // resume from the saved progress. A tap on any other track starts it from the
                // beginning, and both start paths run the play-start callback.
                if(audioPath == null || !new File(audioPath).exists()){
                    // local file missing, fetch it first
                    RealmUtil.setMessagePartHeight(audioId, 1000);
                }else {
                    if(audioId.equalsIgnoreCase(player.onStart())){
                        if(playing){
                            player.onStop();
                        }else{
                            player.play(audioId, audioPath, progress, AudioPlayerView.this);
                            if(playStartCallback != null){
                                playStartCallback.run();
                            }
                        }
                    }else{
                        player.playFromStart(audioId, audioPath, AudioPlayerView.this);
                        if(playStartCallback != null){
                            playStartCallback.run();
                        }
                    }

                }

            }
        });
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onStart() {
        playing = true;
        playButton.setImageResource(R.drawable.ic_message_media_pause);
        seekBar.setEnabled(true);
    }

    @Override
    public void onProgress(int progress, int max) {
        String current = AudioPlayer.getInstance().onStart();
        // Updates for another track are dropped; when the player reports no current id, the update
        // is still applied.
        if(current != null && !current.equalsIgnoreCase(audioId)){
            return;
        }
        // Scales the player's position to the seek bar's 0–100 range and rounds down, e.g. 1500 of
        // 6000 gives 25.
        int value = (int) Math.floor(((float)progress / (float) max) * 100.0f);
        seekBar.setProgress(value);
    }

    public void setAudio(String id, String path){
        // A different id resets the play state and the controls, so nothing from the previous clip
        // carries over; the same id keeps them. id must not be null.
        if(!id.equalsIgnoreCase(audioId)){
            playing = false;
            progress = 0;
            playButton.setImageResource(R.drawable.ic_message_media_play);
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
        }
        audioId = id;
        audioPath = path;
        AudioPlayer player = AudioPlayer.getInstance();
        // Re-registers this view as the listener when the player is already on this clip, so its
        // callbacks reach this view.
        if(audioId.equalsIgnoreCase(player.onStart())){
            player.setListener(this);
        }
    }

    @Override
    public void onStop() {
        // Stop callbacks are ignored while the user drags the bar, because onStartTrackingTouch
        // stops the player itself; the playing flag therefore survives so onStopTrackingTouch can
        // resume.
        if(!tracking) {
            playing = false;
            playButton.setImageResource(R.drawable.ic_message_media_play);
            seekBar.setEnabled(false);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records every change, whether from the user or from onProgress, so the field always
        // holds the position to resume from.
        this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        AudioPlayer.getInstance().onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // Resumes at the dragged position only if playback was running before the drag and this
        // clip is still the player's current one.
        if(playing) {
            AudioPlayer player = AudioPlayer.getInstance();
            if (audioId.equalsIgnoreCase(player.onStart())) {
                player.play(audioId, audioPath, progress, this);
                if(playStartCallback != null){
                    playStartCallback.run();
                }
            }
        }
    }

    public void setActive(boolean active) {
        playButton.setClickable(active);
        // Deactivating stops the shared player whatever clip it is on; the bar stays usable only
        // while this view is playing.
        if(!active){
            AudioPlayer.getInstance().onStop();
        }
        seekBar.setEnabled(playing);
    }

    public void setOnPlayStart(Runnable callback) {
        playStartCallback = callback;
    }
}
