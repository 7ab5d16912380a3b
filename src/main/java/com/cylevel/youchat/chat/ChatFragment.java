/*
 * A support Fragment that hosts a chat list together with an inline audio player bar. In
 * onViewCreated it pairs an AudioPlayerController, built from the hosting activity, with an
 * anonymous AudioPlayerView and creates its browser. onStart connects the controller, onStop
 * disconnects it, and onResume routes the volume. The view inflates its bar from a ViewStub on the
 * first show, wires the buttons back to AudioPlayerActions, and opens an AudioPlayerUi sheet when
 * the bar itself is tapped. The fragment also offers a permission dialog that can send the user to
 * the system settings page for this app.
 */
package com.cylevel.youchat.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.audioplayer.AudioPlayerController;
import com.cylevel.youchat.chat.audioplayer.AudioPlayerUi;

public class ChatFragment extends Fragment {

    protected RecyclerView recyclerView;

    /**
     * Assigned only in onViewCreated, while the lifecycle methods and playAudio dereference it, so
     * none of them may run before the view exists.
     */
    private AudioPlayerController audioPlayer;

    public void initAudioPlayer() {
        getContext();
    }

    /**
     * Every method of this view returns early unless isAdded() is true and getView() is non-null.
     */
    private AudioPlayerView createAudioPlayerView() {
        // The anonymous view keeps state across calls: the controller from the latest show and the
        // sheet from the latest tap on the bar.
        return new AudioPlayerView() {
            // Null until the bar is first tapped; showPlay, showPause and dismiss touch the sheet
            // only while bottomSheet.get() returns one.
            private AudioPlayerUi playerUi;
            // Set by show; getMetadataString and showPlayerUi read it, so show must run before
            // either of them.
            private MediaControllerCompat controller;

            private String getMetadataString(String name) {
                return controller.getMetadata().getString(name);
            }

            private void showPlayerUi(Context context) {
                if (!isAdded()) {
                    return;
                }
                // Each tap builds a fresh AudioPlayerUi and overwrites the reference, so later
                // refreshes reach only the newest sheet.
                playerUi = new AudioPlayerUi();
                playerUi.show(context, controller);
            }

            @Override
            public void showPlay() {
                if (!isAdded() || getView() == null) {
                    return;
                }

                // The container is missing until show has inflated the stub, so an earlier
                // showPlay only refreshes the sheet.
                View container = getView().findViewById(R.id.audio_player_container);

                if (container != null) {
                    ImageButton playView = (ImageButton) container.findViewById(R.id.playButton);
                    playView.setImageResource(R.drawable.ic_message_media_play);
                }

                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    Context context = getView().getContext();
                    playerUi.refresh(context);
                }
            }

            @Override
            public void show(boolean playing, MediaControllerCompat controller,
                             AudioPlayerActions actions) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                View container = getView().findViewById(R.id.audio_player_container);

                // Stored before the title lookup below, so getMetadataString reads this call's
                // controller.
                this.controller = controller;

                // Only the first show inflates the stub and attaches the listeners; later calls
                // find the inflated container by id and reuse it.
                if (container == null) {
                    container =
                      ((ViewStub) getView().findViewById(R.id.audio_player_stub))
                        .inflate();
                    container.findViewById(R.id.playButton).setOnClickListener(v -> actions.onPlayPause());
                    container.findViewById(R.id.dismissButton).setOnClickListener(v -> actions.onDismiss());
                    container.setOnClickListener(v -> showPlayerUi(v.getContext()));
                    // Only STATE_PAUSED swaps in the play icon; any other state keeps the icon the
                    // layout already has.
                    PlaybackStateCompat state = controller.getPlaybackState();
                    //noinspection ConstantConditions
                    if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                        ((ImageButton) container.findViewById(R.id.playButton))
                          .setImageResource(R.drawable.ic_message_media_play);
                    }
                }

                ((TextView) container.findViewById(R.id.filename))
                  .setText(getMetadataString(MediaMetadataCompat.METADATA_KEY_TITLE));

                Log.d("AudioPlayerView", "Visible: " + playing);
                // The title is updated before this line, so show(false, ...) still refreshes the
                // filename while it hides the bar.
                container.setVisibility(playing ? View.VISIBLE : View.GONE);
            }

            @Override
            public void showPause() {
                if (!isAdded() || getView() == null) {
                    return;
                }
                View container = getView().findViewById(R.id.audio_player_container);
                if (container != null) {
                    ImageButton playView = (ImageButton) container.findViewById(R.id.playButton);
                    playView.setImageResource(R.drawable.ic_message_media_pause);
                }
                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    Context context = getView().getContext();
                    playerUi.refresh(context);
                }
            }

            @Override
            public void dismiss() {
                // Logs before the attachment check, so the message also appears when the call
                // returns early.
                Log.d("AudioPlayerView", "dismiss: ");
                if (!isAdded() || getView() == null) {
                    return;
                }
                View view = getView().findViewById(R.id.audio_player_container);
                view.setVisibility(View.GONE);
                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    playerUi.bottomSheet.get().dismiss();
                }
            }
        };
    }

    /**
     * Returns quietly when the fragment is detached (getContext() is null); otherwise hands the
     * URI to the controller.
     */
    public void  playAudio(Uri uri) {

        if (getContext() == null) {
            return;
        }

        audioPlayer.play(uri);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity is cast to AppCompatActivity, so it must be one. Each view creation
        // builds a new controller.
        audioPlayer = new AudioPlayerController((android.support.v7.app.AppCompatActivity)getActivity(), createAudioPlayerView());
        audioPlayer.createBrowser();
    }

    /**
     * message is a string resource id. The dialog cannot be cancelled, so the user must choose
     * Settings or Close.
     */
    protected void showPermissionSettingsDialog(int message) {
        DialogInterface.OnClickListener dialogClickListener =
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The activity may already be gone by the time the button is tapped;
                            // in that case the tap does nothing.
                            if(getActivity() != null) {
                                openAppSettings(getActivity());
                            }
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            dialog.dismiss();
                            break;
                    }
                };

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.welcome_pop_up_go_to_settings, dialogClickListener)
                .setNeutralButton(R.string.action_close, dialogClickListener)
                .setCancelable(false)
                .show();
    }

    protected void openAppSettings(Activity activity) {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI opens the system details page
        // for this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task, and SINGLE_TOP reuses
        // it when it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        // The volume is routed before super.onResume runs.
        audioPlayer.routeVolume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect runs after the superclass call and is paired with disconnect in onStop.
        audioPlayer.connect();
    }

    @Override
    public void onStop() {
        // Disconnects before the superclass stop, mirroring the connect in onStart.
        audioPlayer.disconnect();
        super.onStop();
    }
}
