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

/**
 * Base fragment that hosts the inline audio player bar and the permission dialog.
 */
public class ChatFragment extends Fragment {

    protected RecyclerView recyclerView;

    private AudioPlayerController audioPlayer;

    public void initAudioPlayer() {
        t();
    }

    /**
     * Every method of this view returns early unless P() is true and M() is non-null.
     */
    private AudioPlayerView createAudioPlayerView() {
        return new AudioPlayerView() {
            private AudioPlayerUi playerUi;
            private MediaControllerCompat controller;

            private String getMetadataString(String name) {
                return controller.a().d(name);
            }

            private void showPlayerUi(Context context) {
                if (!P()) {
                    return;
                }
                playerUi = new AudioPlayerUi();
                playerUi.show(context, controller);
            }

            @Override
            public void showPlay() {
                if (!P() || M() == null) {
                    return;
                }

                View container = M().findViewById(R.id.audio_player_container);

                if (container != null) {
                    ImageButton playView = (ImageButton) container.findViewById(R.id.playButton);
                    playView.setImageResource(R.drawable.ic_message_media_play);
                }

                // The expanded player sheet is refreshed only while its reference still holds a
                // sheet.
                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    Context context = M().getContext();
                    playerUi.refresh(context);
                }
            }

            @Override
            public void show(boolean playing, MediaControllerCompat controller,
                             AudioPlayerActions actions) {
                if (!P() || M() == null) {
                    return;
                }
                View container = M().findViewById(R.id.audio_player_container);

                // Stored before any inflation, because getMetadataString and showPlayerUi read it.
                this.controller = controller;

                // The stub is inflated only on the first show. Click handlers and the initial
                // paused icon are set then, capturing that call's actions. Later calls only update
                // the title and visibility.
                if (container == null) {
                    container =
                      ((ViewStub) M().findViewById(R.id.audio_player_stub))
                        .inflate();
                    container.findViewById(R.id.playButton).setOnClickListener(v -> actions.onPlayPause());
                    container.findViewById(R.id.dismissButton).setOnClickListener(v -> actions.onDismiss());
                    container.setOnClickListener(v -> showPlayerUi(v.getContext()));
                    PlaybackStateCompat state = controller.b();
                    //noinspection ConstantConditions
                    if (state.f() == PlaybackStateCompat.STATE_PAUSED) {
                        ((ImageButton) container.findViewById(R.id.playButton))
                          .setImageResource(R.drawable.ic_message_media_play);
                    }
                }

                ((TextView) container.findViewById(R.id.filename))
                  .setText(getMetadataString(MediaMetadataCompat.METADATA_KEY_TITLE));

                Log.d("AudioPlayerView", "Visible: " + playing);
                // With playing false, the bar is hidden rather than removed, so a later show
                // reuses it.
                container.setVisibility(playing ? View.VISIBLE : View.GONE);
            }

            @Override
            public void showPause() {
                if (!P() || M() == null) {
                    return;
                }
                View container = M().findViewById(R.id.audio_player_container);
                if (container != null) {
                    ImageButton playView = (ImageButton) container.findViewById(R.id.playButton);
                    playView.setImageResource(R.drawable.ic_message_media_pause);
                }
                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    Context context = M().getContext();
                    playerUi.refresh(context);
                }
            }

            @Override
            public void dismiss() {
                Log.d("AudioPlayerView", "dismiss: ");
                if (!P() || M() == null) {
                    return;
                }
                View view = M().findViewById(R.id.audio_player_container);
                // view is assumed to exist here, meaning show has already inflated the stub.
                view.setVisibility(View.GONE);
                if (playerUi != null && playerUi.bottomSheet.get() != null) {
                    playerUi.bottomSheet.get().dismiss();
                }
            }
        };
    }

    public void  playAudio(Uri uri) {

        if (t() == null) {
            return;
        }

        audioPlayer.play(uri);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // The controller is created once the view exists, because it needs the player view built
        // above.
        audioPlayer = new AudioPlayerController((android.support.v7.app.AppCompatActivity)m(), createAudioPlayerView());
        audioPlayer.createBrowser();
    }

    /**
     * message is a string resource id. The dialog is not cancelable, so it closes only through one
     * of its two buttons.
     */
    protected void showPermissionDialog(int message) {
        DialogInterface.OnClickListener dialogClickListener =
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if(m() != null) {
                                openAppSettings(m());
                            }
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            dialog.dismiss();
                            break;
                    }
                };

        new AlertDialog.Builder(t())
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.welcome_pop_up_go_to_settings, dialogClickListener)
                .setNeutralButton(R.string.action_close, dialogClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Opens this app's system details page, where the user can grant permissions.
     */
    protected void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void d0() {
        // routeVolume runs before the superclass call.
        audioPlayer.routeVolume();
        super.d0();
    }

    @Override
    public void e0() {
        super.e0();
        // connect runs after the superclass call and is paired with disconnect in f0.
        audioPlayer.connect();
    }

    @Override
    public void f0() {
        audioPlayer.disconnect();
        super.f0();
    }
}
