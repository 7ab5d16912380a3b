/*
 * Holds one participant tile of a group call: a video surface, an avatar image and text, camera
 * and microphone state icons and a remove button. bindAvatar loads the peer's picture from the
 * vCard repository. bindMediaState updates the icons and, once the peer has a remote stream,
 * attaches a renderer so video replaces the avatar. releaseVideo detaches that renderer and frees
 * the surface.
 */
package com.cylevel.youchat.groupcall.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylevel.youchat.R;
import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.groupcall.domain.GroupCallPeer;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.io.File;

import org.jxmpp.util.XmppStringUtils;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class ParticipantVideoView {

    private View root;
    private SurfaceViewRenderer videoView;
    /**
     * renderer and rendererTrack are set and cleared together, and record which track currently
     * feeds this surface.
     */
    private VideoRenderer renderer;
    private VideoTrack rendererTrack;

    private TextView avatarText;
    private ImageView avatarImage;
    private ImageButton removeButton;

    private ImageView cameraIcon;
    private ImageView micIcon;

    /**
     * Id of the stream last attached. A change of id causes a new renderer to be built.
     */
    private String streamId;

    ParticipantVideoView(LayoutInflater inflater, ViewGroup container, EglBase eglBase) {
        root = inflater.inflate(R.layout.item_group_call_participant_linear, container, false);
        // A generated id keeps each inflated tile distinct within its container.
        root.setId(ViewIdGenerator.generateId());

        videoView = root.findViewById(R.id.surface_view);
        videoView.init(eglBase.getEglBaseContext(), null);
        // Media overlay ordering draws this surface above other surfaces in the window.
        videoView.setZOrderMediaOverlay(true);

        avatarText = root.findViewById(R.id.avatar_text);
        avatarImage = root.findViewById(R.id.avatar_image);

        cameraIcon = root.findViewById(R.id.camera_state_image);
        micIcon = root.findViewById(R.id.mic_state_image);
        removeButton = root.findViewById(R.id.delete_participant_button);
    }

    ImageView getAvatarImage() {
        return avatarImage;
    }

    TextView getAvatarText() {
        return avatarText;
    }

    ImageButton getRemoveButton() {
        return removeButton;
    }

    void releaseVideo() {
        if (renderer != null && rendererTrack != null) {
            rendererTrack.removeRenderer(renderer);
        }
        renderer = null;
        rendererTrack = null;
        videoView.release();
    }

    public View getView() {
        return root;
    }
    
    void bindAvatar(Context context, GroupCallPeer participant) {
        avatarImage.setVisibility(View.VISIBLE);

        // A room id that is not a bare jid is cut at its first space and then completed with the
        // fixed domain. For example, "user1 extra" becomes user1 at that domain.
        String jid = participant.getRoomId();
        if (!XmppStringUtils.isBareJid(jid)) {
            if (jid.contains(" ")) {
                jid = jid.substring(0, jid.indexOf(" "));
            }
            jid = XmppStringUtils.completeJidFrom(jid, "youchat");
        }

        Contact contact = VCardRepositoryProvider.getRepository().fetch(jid);
        if (contact == null) {
            return;
        }
        // A null path becomes empty so a File can still be built. With neither an existing file
        // nor a URL, the avatar view stays visible with whatever image it already held.
        String avatarPath = contact.getAvatarPath() == null ? "" : contact.getAvatarPath();
        File avatarFile = new File(avatarPath);
        if (!avatarFile.exists() && com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
            return;
        }

        BitmapRequestBuilder request;
        com.bumptech.glide.RequestManager manager = com.bumptech.glide.Glide.with(context);
        // An existing local file wins and is signed with its last-modified time, so a changed file
        // bypasses the cache. Otherwise the URL is loaded, with the local path as the placeholder.
        if (avatarFile.exists()) {
            request = manager.load(avatarFile).asBitmap();
            request.dontAnimate();
            request.signature(new MediaStoreSignature("jpg", avatarFile.lastModified(), 1));
        } else {
            request = manager.load(contact.getAvatarUrl()).asBitmap();
            request.dontAnimate();
            request.placeholder(Drawable.createFromPath(contact.getAvatarPath()));
        }
        request.into(getAvatarImage());
    }

    void bindMediaState(GroupCallPeer peer) {
        peer.getRoomId();
        MediaState state = peer.getClient().getMediaState();

        int cameraResource = state.isCameraMuted()
                ? R.drawable.ic_camera_off_copy
                : R.drawable.ic_camera_on;
        cameraIcon.setImageResource(cameraResource);

        int microResource = state.isMicrophoneMuted()
                ? R.drawable.ic_microfon_off
                : R.drawable.ic_microfon_copy_2;
        micIcon.setImageResource(microResource);

        MediaStream remoteStream = peer.getRemoteStream();
        String newId = peer.getClient().getLastStream();
        if (remoteStream != null) {
            // The renderer is rebuilt only when none exists or the client reports a different last
            // stream, so repeated binds of the same stream leave the video untouched.
            if (renderer == null || !newId.equals(streamId)) {
                streamId = newId;

                videoView.setVisibility(View.VISIBLE);

                // The old renderer is detached first so the previous track stops drawing into this
                // surface.
                if (renderer != null && rendererTrack != null) {
                    rendererTrack.removeRenderer(renderer);
                }

                // Only the first video track of the stream is shown.
                VideoTrack videoTrack = remoteStream.videoTracks.get(0);
                renderer = new VideoRenderer(videoView);
                videoTrack.addRenderer(renderer);
                rendererTrack = videoTrack;

                avatarText.setVisibility(View.GONE);
                avatarImage.setVisibility(View.GONE);
            }
        }
    }
}
