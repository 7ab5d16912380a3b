/*
 * Attachment panel that turns each button tap into an AttachmentKey value posted on one shared
 * event, which callers observe through getAttachmentSelection. The buttons are wired when the view
 * is inflated. Camera and video get listeners only on devices with a camera, and location only for
 * logged-in users; otherwise their containers are hidden.
 */
package com.cylevel.youchat.keyboard.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.SingleLiveEvent;

public class AttachmentFragment extends Fragment {

    /**
     * Every button writes its key here with setValue. getAttachmentSelection hands out this same
     * instance.
     */
    SingleLiveEvent<AttachmentKey> attachmentSelection = new SingleLiveEvent<>();

    /**
     * Expects root to be the inflated attachment layout. Each findViewById result is used without
     * a null check, so every referenced id must exist in that layout.
     */
    private void bindButtons(View root) {
        ImageButton galleryButton = root.findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentSelection.setValue(AttachmentKey.GALLERY);
            }
        });

        ImageButton contactButton = root.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentSelection.setValue(AttachmentKey.CONTACT);
            }
        });

        ImageButton cameraButton = root.findViewById(R.id.cameraButton);
        ImageButton videoButton = root.findViewById(R.id.videoButton);
        // Without a camera, neither button gets a listener and both containers are set to GONE, so
        // PHOTO and VIDEO are never emitted.
        if (DeviceUtils.hasCamera()) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachmentSelection.setValue(AttachmentKey.PHOTO);
                }
            });

            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachmentSelection.setValue(AttachmentKey.VIDEO);
                }
            });
        } else {
            root.findViewById(R.id.videoButtonContainer).setVisibility(View.GONE);
            root.findViewById(R.id.cameraButtonContainer).setVisibility(View.GONE);
        }

        View locationButtonContainer = root.findViewById(R.id.locationButtonContainer);
        // Login state is read each time the view is created, so a later login shows the location
        // button only once the view is built again.
        if (!App.isLoggedIn()) {
            locationButtonContainer.setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.locationButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachmentSelection.setValue(AttachmentKey.LOCATION);
                }
            });
        }

        root.findViewById(R.id.fileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentSelection.setValue(AttachmentKey.FILE);
            }
        });

        root.findViewById(R.id.favoritesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentSelection.setValue(AttachmentKey.FAVORITES);
            }
        });
    }

    public static AttachmentFragment newInstance() {
        return new AttachmentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_attach_keyboard, container, false);
        // Listeners are bound to each newly inflated view, so a rebuilt view is wired again.
        bindButtons(root);
        return root;
    }

    public SingleLiveEvent<AttachmentKey> getAttachmentSelection() {
        return attachmentSelection;
    }
}
