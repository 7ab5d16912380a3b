/*
 * Turns chat messages into integer view types and each view type into an inflated layout wrapped
 * in a matching view holder. viewTypeFor picks the type from the message's class, from its media
 * items or call kind, and from whether the sender's local part equals the caller's login.
 * createViewHolder then maps that integer to a layout and a holder class, so the two methods must
 * agree on every value. Types that are shown in both directions use a positive value for incoming
 * and its negative for outgoing. The inner holder classes look up their views once at
 * construction, and several of them add a media view built in code to the inflated layout.
 */
package com.cylevel.youchat.chat.messages;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.MessageBase;
import com.cylevel.youchat.data.chat.SilentMessage;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.data.chat.TextMessage;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.AudioPlayerView;
import com.cylevel.youchat.view.RoundCornerImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MessageAdapter {

    // Incoming view types; the outgoing variant of a type is its negative value
    private static final int TXT_VIEW = 322;
    /**
     * Base values are spaced one apart, and the headline, silent and call kinds sit beside the
     * media kinds in one range.
     */
    private static final int MEDIA_GROUP_IMAGE_VIEW = 323;
    private static final int VIDEO_VIEW = 324;
    private static final int IMAGE_DOWNLOAD_VIEW = 325;
    private static final int CONTACT_VIEW = 326;
    private static final int AUDIO_VIEW = 327;
    private static final int GROUP_MEDIA_VIEW = 328;
    private static final int SILENT_MESSAGE_VIEW = 330;
    private static final int STICKER_MESSAGE_VIEW = 331;
    private static final int CHAT_HEADLINE_VIEW = 332;
    private static final int MUC_HEADLINE_VIEW = 333;
    private static final int FILE_VIEW = 334;
    private static final int HEADLINE_VIEW = 335;
    private static final int CALL_VIEW = 336;
    private static final int GROUP_CALL_VIEW = 337;

    /**
     * For example, an outgoing sticker is -331 and an incoming one is 331. The silent, chat
     * headline, muc headline and headline kinds have no outgoing value, so they are shown the same
     * way for either sender.
     */
    private static final int OUTGOING_TXT_VIEW = -TXT_VIEW;
    private static final int OUTGOING_GROUP_MEDIA_VIEW = -GROUP_MEDIA_VIEW;
    private static final int OUTGOING_MEDIA_GROUP_IMAGE_VIEW = -MEDIA_GROUP_IMAGE_VIEW;
    private static final int OUTGOING_VIDEO_VIEW = -VIDEO_VIEW;
    private static final int OUTGOING_IMAGE_DOWNLOAD_VIEW = -IMAGE_DOWNLOAD_VIEW;
    private static final int OUTGOING_AUDIO_VIEW = -AUDIO_VIEW;
    private static final int OUTGOING_CONTACT_VIEW = -CONTACT_VIEW;
    private static final int OUTGOING_STICKER_MESSAGE_VIEW = -STICKER_MESSAGE_VIEW;
    private static final int OUTGOING_FILE_VIEW = -FILE_VIEW;
    private static final int OUTGOING_CALL_VIEW = -CALL_VIEW;
    private static final int OUTGOING_GROUP_CALL_VIEW = -GROUP_CALL_VIEW;

    /**
     * Each incoming alias is equal to its base value, so for example INCOMING_TXT_VIEW and
     * TXT_VIEW are the same case label. The two can never both appear in one switch.
     */
    private static final int INCOMING_TXT_VIEW = TXT_VIEW;
    private static final int INCOMING_GROUP_MEDIA_VIEW = GROUP_MEDIA_VIEW;
    private static final int INCOMING_MEDIA_GROUP_IMAGE_VIEW = MEDIA_GROUP_IMAGE_VIEW;
    private static final int INCOMING_VIDEO_VIEW = VIDEO_VIEW;
    private static final int INCOMING_IMAGE_DOWNLOAD_VIEW = IMAGE_DOWNLOAD_VIEW;
    private static final int INCOMING_AUDIO_VIEW = AUDIO_VIEW;
    private static final int INCOMING_CONTACT_VIEW = CONTACT_VIEW;
    private static final int INCOMING_STICKER_MESSAGE_VIEW = STICKER_MESSAGE_VIEW;
    private static final int INCOMING_FILE_VIEW = FILE_VIEW;
    private static final int INCOMING_CALL_VIEW = CALL_VIEW;
    private static final int INCOMING_GROUP_CALL_VIEW = GROUP_CALL_VIEW;


    public MessageAdapter() {
    }

    /**
     * Inflation passes false for attachToRoot, which leaves attaching the view to the caller. The
     * method is synchronized on this adapter, as is viewTypeFor, so the two never run at once on
     * the same instance.
     */
    public synchronized MessageViewHolder createViewHolder(ViewGroup parent, int viewType) {

        View view;
        switch (viewType) {
            // Incoming and outgoing variants of a kind share one holder class and differ only in
            // the layout they inflate.
            case INCOMING_TXT_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_text_message, parent, false);
                return new TextViewHolder(view);

            case OUTGOING_TXT_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_text_message, parent, false);
                return new TextViewHolder(view);

            // GROUP_MEDIA, MEDIA_GROUP_IMAGE and IMAGE_DOWNLOAD all inflate the same pair of image
            // layouts. They differ only in the holder that wraps them: ImageMessageViewHolder
            // here, and ImageProgressViewHolder and ImageDownloadViewHolder below.
            case INCOMING_GROUP_MEDIA_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_image_message, parent, false);
                return new ImageMessageViewHolder(view);
            case OUTGOING_GROUP_MEDIA_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_image_message, parent, false);
                return new ImageMessageViewHolder(view);

            case INCOMING_MEDIA_GROUP_IMAGE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_image_message, parent, false);
                return new ImageProgressViewHolder(view);
            case OUTGOING_MEDIA_GROUP_IMAGE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_image_message, parent, false);
                return new ImageProgressViewHolder(view);

            case INCOMING_VIDEO_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_video_message, parent, false);
                return new VideoViewHolder(view);
            case OUTGOING_VIDEO_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_video_message, parent, false);
                return new VideoViewHolder(view);

            case INCOMING_IMAGE_DOWNLOAD_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_image_message, parent, false);
                return new ImageDownloadViewHolder(view);
            case OUTGOING_IMAGE_DOWNLOAD_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_image_message, parent, false);
                return new ImageDownloadViewHolder(view);

            case INCOMING_AUDIO_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_audio_message, parent, false);
                return new AudioViewHolder(view);
            case OUTGOING_AUDIO_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_audio_message, parent, false);
                return new AudioViewHolder(view);

            case INCOMING_CONTACT_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_contact_message, parent, false);
                return new ContactViewHolder(view);
            case OUTGOING_CONTACT_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_contact_message, parent, false);
                return new ContactViewHolder(view);
            case INCOMING_STICKER_MESSAGE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_sticker_message, parent, false);
                return new StickerViewHolder(view);
            case OUTGOING_STICKER_MESSAGE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_sticker_message, parent, false);
                return new StickerViewHolder(view);
            // Each headline kind has one layout with no direction. CHAT_HEADLINE_VIEW and
            // HEADLINE_VIEW use different layouts and different holders.
            case CHAT_HEADLINE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_chat_message_headline, parent, false);
                return new ChatHeadlineViewHolder(view);
            case HEADLINE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_headline, parent, false);
                return new HeadlineViewHolder(view);

            case MUC_HEADLINE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_muc_headline_message, parent, false);
                return new MucHeadlineViewHolder(view);
            case OUTGOING_FILE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_file_message, parent, false);
                return new FileViewHolder(view);
            case INCOMING_FILE_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_file_message, parent, false);
                return new FileViewHolder(view);
            case OUTGOING_CALL_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_call_message, parent, false);
                return new CallViewHolder(view);
            case INCOMING_CALL_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_call_message, parent, false);
                return new CallViewHolder(view);
            case OUTGOING_GROUP_CALL_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_outgoing_groupcall_message, parent, false);
                return new GroupCallViewHolder(view);
            case INCOMING_GROUP_CALL_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_incoming_groupcall_message, parent, false);
                return new GroupCallViewHolder(view);
        }


        // Any type without a case, such as 0, reaches this point and gets null.
        return null;
    }

    /**
     * Returns 0 for anything that is not a ChatMessage, and for a ChatMessage that none of the
     * rules below match. The checks run in a fixed order and the first match returns. A message
     * that is an instance of more than one checked class therefore gets the type of the earlier
     * check.
     */
    public synchronized int viewTypeFor(MessageBase message, final String selfLogin) {
        if (!(message instanceof ChatMessage)) {
            return 0;
        }
        final ChatMessage chatMessage = (ChatMessage) message;

        // A message is outgoing when the sender, passed through XmppStringUtils.parseLocalpart, equals selfLogin exactly.
        // selfLogin must be non-null because equals is called on it.
        final boolean isOutgoing = (selfLogin.equals(org.jxmpp.util.XmppStringUtils.parseLocalpart(chatMessage.getSender())));


        // Mentions are shown with the text layouts, in the direction given by isOutgoing.
        if(chatMessage instanceof MentionMessage) {
            return isOutgoing ? OUTGOING_TXT_VIEW : INCOMING_TXT_VIEW;
        }


        // A media group is typed by its item count and by the type code of its first item.
        // getItems must not return null, because size() is called on the result. An empty list
        // falls through to 0.
        if (chatMessage instanceof MediaGroupMessage) {
            MediaGroupMessage groupMessage = (MediaGroupMessage) message;
            List<MediaItem> mediaItems = groupMessage.getItems();
            if (mediaItems.size() == 1) {
                MediaItem mediaItem = mediaItems.get(0);
                int mediaType = mediaItem.getType();
                // With exactly one item, codes 2 and 5 both give the audio view. For example, one
                // item with code 4 sent by the user gives -325, and one item with code 1 from
                // someone else gives 323. Any other code gives 0.
                if (mediaType == 1) {
                    return isOutgoing ? OUTGOING_MEDIA_GROUP_IMAGE_VIEW : INCOMING_MEDIA_GROUP_IMAGE_VIEW;
                }
                if (mediaType == 2) {
                    return isOutgoing ? OUTGOING_AUDIO_VIEW : INCOMING_AUDIO_VIEW;
                }
                if (mediaType == 3) {
                    return isOutgoing ? OUTGOING_VIDEO_VIEW : INCOMING_VIDEO_VIEW;
                }
                if (mediaType == 4) {
                    return isOutgoing ? OUTGOING_IMAGE_DOWNLOAD_VIEW : INCOMING_IMAGE_DOWNLOAD_VIEW;
                }
                if (mediaType == 5) {
                    return isOutgoing ? OUTGOING_AUDIO_VIEW : INCOMING_AUDIO_VIEW;
                }
            } else if (mediaItems.size() > 1) {
                MediaItem mediaItem = mediaItems.get(0);
                int mediaType = mediaItem.getType();
                if (mediaType == 1) {
                    return isOutgoing ? OUTGOING_GROUP_MEDIA_VIEW : INCOMING_GROUP_MEDIA_VIEW;
                }

                if (mediaType == 3) {
                    return isOutgoing ? OUTGOING_VIDEO_VIEW : INCOMING_VIDEO_VIEW;
                }
            }
            return 0;
        }

        // Contact cards and stickers each keep their direction.
        if(chatMessage instanceof ContactCardMessage) {
            return isOutgoing ? OUTGOING_CONTACT_VIEW : INCOMING_CONTACT_VIEW;
        }

        if (chatMessage instanceof StickerMessage) {
            return isOutgoing ? OUTGOING_STICKER_MESSAGE_VIEW : INCOMING_STICKER_MESSAGE_VIEW;
        }

        // Silent and muc headline messages get a single type, whoever sent them.
        if (chatMessage instanceof SilentMessage) {
            return SILENT_MESSAGE_VIEW;
        }

        if (chatMessage instanceof MucHeadlineMessage) {
            return MUC_HEADLINE_VIEW;
        }

        // File messages keep their direction.
        if (chatMessage instanceof FileMessage) {
            return isOutgoing ? OUTGOING_FILE_VIEW : INCOMING_FILE_VIEW;
        }

        // A TextMessage that gets this far maps to HEADLINE_VIEW for either sender. Its holder
        // makes links in the text tappable.
        if (chatMessage instanceof TextMessage) {
            return HEADLINE_VIEW;
        }

        if (chatMessage instanceof CallMessage) {
            CallMessage call = (CallMessage)chatMessage;

            // Group calls and one-to-one calls use separate layouts and holders, each in both
            // directions.
            if (call.isGroupCall()) {
                return isOutgoing ? OUTGOING_GROUP_CALL_VIEW : INCOMING_GROUP_CALL_VIEW;
            } else {
                return isOutgoing ? OUTGOING_CALL_VIEW : INCOMING_CALL_VIEW;
            }
        }

        // A ChatMessage subclass that matches no check above ends here.
        return 0;
    }

    /**
     * Video row. The thumbnail is created in code rather than in the layout, and is inserted as
     * the placeholder's first child. Index 0 draws it before the layout's own children, so the
     * play button, progress bar and buttons appear on top of it.
     */
    public class VideoViewHolder extends MessageViewHolder {

        RelativeLayout placeholder;
        public ImageView playButton;
        public CircleProgressView progressBar;
        public ImageButton errorButton5;
        public ImageButton retryButton;
        public RoundCornerImageView videoThumbnail;
        public TextView maxSizeError;

        VideoViewHolder(View v) {
            super(v);
            placeholder = (RelativeLayout) v.findViewById(R.id.placeholder);
            playButton = (ImageView) v.findViewById(R.id.playButton);
            progressBar = (CircleProgressView) v.findViewById(R.id.progressBar);
            errorButton5 = (ImageButton) v.findViewById(R.id.errorButton);
            retryButton = (ImageButton) v.findViewById(R.id.retryButton);
            // CENTER_CROP fills the fixed thumbnail box and trims whatever overflows, so the
            // video's aspect ratio does not change the bubble size.
            videoThumbnail = new RoundCornerImageView(v.getContext());
            videoThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The box is 170 by 110 dp converted to pixels, with 2 dp margins on the left, top and
            // right and none at the bottom. The two image holders below use the same size and
            // margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            params.setMargins((int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), 0);
            videoThumbnail.setLayoutParams(params);
            placeholder.addView(videoThumbnail, 0);

            // Looked up from the whole row, so the id may sit anywhere in the layout. Where a
            // layout lacks it, the field is null.
            maxSizeError = (TextView) v.findViewById(R.id.max_size_error_textView);
        }

    }

    /**
     * Image row made the same way as ImageProgressViewHolder: media_container must exist in the
     * inflated layout, or the addView call below fails on a null container.
     */
    public class ImageDownloadViewHolder extends MessageViewHolder {

        RelativeLayout mediaContainer;
        public CircleProgressView progressBar;
        public RoundCornerImageView image;

        ImageDownloadViewHolder(final View v) {
            super(v);
            mediaContainer = (RelativeLayout) v.findViewById(R.id.media_container);
            progressBar = (CircleProgressView) v.findViewById(R.id.progress_bar);
            ImageButton errorButton = (ImageButton) v.findViewById(R.id.errorButton);

            image = new RoundCornerImageView(v.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 170 by 110 dp, matching the video thumbnail. These are RelativeLayout params because
            // the image goes into a RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            params.setMargins((int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), 0);
            image.setLayoutParams(params);
            // Index 0 puts the image first in drawing order, beneath the container's progress bar
            // and any other children declared in the layout.
            mediaContainer.addView(image, 0);
        }

    }

    /**
     * Image row with retry and progress controls. It is chosen for a single media item with code
     * 1.
     */
    public class ImageProgressViewHolder extends MessageViewHolder {

        RelativeLayout mediaContainer;
        public ImageButton retryButton;
        public CircleProgressView progressBar;
        public ImageButton errorButton3;
        public RoundCornerImageView image;

        ImageProgressViewHolder(final View v) {
            super(v);
            // The image and its layout params are fully set up before it is added to the
            // container.
            image = new RoundCornerImageView(v.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            params.setMargins((int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2), 0);
            image.setLayoutParams(params);

            mediaContainer = (RelativeLayout) v.findViewById(R.id.media_container);
            mediaContainer.addView(image, 0);

            // The retry and progress ids here are retry_button and progress_bar, unlike the video
            // holder's retryButton and progressBar. Each layout has to use the ids its holder
            // expects.
            retryButton = (ImageButton) v.findViewById(R.id.retry_button);
            progressBar = (CircleProgressView) v.findViewById(R.id.progress_bar);
            errorButton3 = (ImageButton) v.findViewById(R.id.errorButton);

        }
    }

    /**
     * Contact card row. The fields are plain lookups, and an id that the contact layout lacks
     * leaves its field null.
     */
    public class ContactViewHolder extends MessageViewHolder {

        public CircleImageView contactImage;
        public TextView contactName;
        public ProgressBar contactLoading;
        public ImageButton chatButton;
        public Button addButton;
        CardView contactCard;

        ContactViewHolder(View v) {
            super(v);
            contactImage = (CircleImageView) v.findViewById(R.id.contact_image);
            contactName = (TextView) v.findViewById(R.id.contact_name);
            contactLoading = (ProgressBar) v.findViewById(R.id.contact_loading);
            chatButton = (ImageButton) v.findViewById(R.id.contact_chat);
            addButton = (Button) v.findViewById(R.id.contact_add);
            contactCard = (CardView) v.findViewById(R.id.contact_card);

        }
    }

    /**
     * Sticker row. It holds the sticker image and a progress view, both found by id.
     */
    public class StickerViewHolder extends MessageViewHolder {

        ImageView stickerImage;
        CircleProgressView progressBar;

        public StickerViewHolder(View view) {
            super(view);
            stickerImage = (ImageView) view.findViewById(R.id.sticker_image);
            progressBar = (CircleProgressView) view.findViewById(R.id.progress_bar);
        }
    }

    /**
     * File row. extensionText and downloadProgress are dereferenced in the constructor, so both
     * file layouts must contain those ids.
     */
    public class FileViewHolder extends MessageViewHolder {
        TextView extensionText;
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
        View bubbleView;
        ImageView downloadButton;
        ProgressBar downloadProgress;
        View errorButton2;


        FileViewHolder(View view) {
            super(view);
            extensionText = view.findViewById(R.id.file_extension_textView);
            fileIcon = view.findViewById(R.id.file_icon_imageView);
            // Forces all caps, so an extension is shown in upper case whatever case its text
            // arrives in.
            extensionText.setAllCaps(true);
            fileName = view.findViewById(R.id.file_name_textView);
            fileSize = view.findViewById(R.id.file_size_textView);
            bubbleView = view.findViewById(R.id.bubble_view);
            downloadButton = view.findViewById(R.id.download_button);
            downloadProgress = view.findViewById(R.id.download_progressBar);
            errorButton2 = view.findViewById(R.id.errorButton);

            // Tints the indeterminate spinner with file_message_color. SRC_IN keeps the drawable's
            // shape and replaces its color.
            int color = ContextCompat.getColor(view.getContext(), R.color.file_message_color);
            downloadProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Muc headline row, with one view for the headline text and one for its data text.
     */
    public class MucHeadlineViewHolder extends MessageViewHolder {

        public TextView headlineText;
        public TextView headlineDataText;

        MucHeadlineViewHolder(View view) {
            super(view);
            headlineText = (TextView) view.findViewById(R.id.headline_text_view);
            headlineDataText = (TextView) view.findViewById(R.id.headline_data_text);
        }
    }


    /**
     * Headline row used for TextMessage.
     */
    public class HeadlineViewHolder extends MessageViewHolder {

        TextView headlineText;

        HeadlineViewHolder(View view) {
            super(view);
            headlineText = (TextView) view.findViewById(R.id.headline_text);
            // LinkMovementMethod lets link spans in the headline text respond to taps.
            // setClickable keeps the view receiving the touch events that this needs.
            headlineText.setMovementMethod(LinkMovementMethod.getInstance());
            headlineText.setClickable(true);
        }
    }

    /**
     * Chat headline row. It reads headline_text_view, the same id the muc headline layout uses.
     */
    public class ChatHeadlineViewHolder extends MessageViewHolder {
        TextView headlineText;

        ChatHeadlineViewHolder(View view) {
            super(view);
            headlineText = (TextView) view.findViewById(R.id.headline_text_view);
        }
    }

    /**
     * Image holder used for media groups with several items that start with code 1.
     */
    public class ImageMessageViewHolder extends MessageViewHolder{

        RelativeLayout mediaContainer;
        ImageButton errorButton4;
        MessageAdapter adapter;

        ImageMessageViewHolder(View itemView) {
            super(itemView);
            this.mediaContainer = (RelativeLayout) itemView.findViewById(R.id.media_container);
            this.errorButton4 = (ImageButton) itemView.findViewById(R.id.errorButton);
            // The enclosing MessageAdapter instance that created this holder, stored so it can be
            // reached through the holder.
            adapter = MessageAdapter.this;
        }


    }

    /**
     * Text row for both directions. Besides the message text it holds the views for a translated
     * copy: the delimiter, the layout, the translated text, the progress bar and the error view.
     */
    public class TextViewHolder extends MessageViewHolder {

        TextView messageText;
        View translatedDelimiter;
        View translatedLayout;
        TextView translatedText;
        ProgressBar translationProgress;
        View translationErrorView;

        TextViewHolder(View v) {

            super(v);
            messageText = (TextView) v.findViewById(R.id.message_text_view);
            ImageView messageStatus = (ImageView) v.findViewById( R.id.message_status);
            translatedDelimiter = v.findViewById(R.id.translated_delimiter_view);
            translatedLayout = v.findViewById(R.id.translated_message_linearLayout);
            translatedText = v.findViewById(R.id.translated_message_textView);
            translationProgress = v.findViewById(R.id.translation_progressBar);
            translationErrorView = v.findViewById(R.id.translation_errorView);
        }
    }

    /**
     * Row for one-to-one calls, with the call text, the call-back button and the call icon.
     */
    class CallViewHolder extends MessageViewHolder {

        TextView messageText;
        ImageButton callBackButton;
        ImageView callIcon;

        CallViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.call_message_text_view);
            callBackButton = (ImageButton) itemView.findViewById(R.id.call_message_call_back_button);
            callIcon = (ImageView) itemView.findViewById(R.id.call_icon);
        }
    }

    /**
     * Row for group calls, with a join button and a container for participant avatars.
     */
    public class GroupCallViewHolder extends MessageViewHolder {
        TextView messageText;
        Button joinButton;
        ImageView icon;
        LinearLayout participantsContainer;


        GroupCallViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.group_call_message_text_view);
            joinButton = (Button) itemView.findViewById(R.id.group_call_message_join_button);
            icon = (ImageView) itemView.findViewById(R.id.group_call_icon);
            participantsContainer = (LinearLayout) itemView.findViewById(R.id.participants_ava_container);
        }
    }

    /**
     * Audio row. Its player view is built in code rather than inflated.
     */
    public class AudioViewHolder extends MessageViewHolder {
        RelativeLayout audioLayout;
        public ImageButton retryButton;
        public AudioPlayerView audioView;
        public CircleProgressView progressBar;
        public TextView errorView;

        AudioViewHolder(View v) {
            super(v);

            // The progress bar and retry button are searched only inside audioLayout, so they must
            // be descendants of it. errorView is searched across the whole row.
            audioLayout = (RelativeLayout) v.findViewById(R.id.audio_layout);
            progressBar = (CircleProgressView) audioLayout.findViewById(R.id.progressBar);
            retryButton = (ImageButton) audioLayout.findViewById(R.id.retryButton);
            // The player is 170 by 40 dp. Added without an index, it goes last in audioLayout and
            // draws above that layout's other children.
            audioView = new AudioPlayerView(v.getContext());
            audioView.setLayoutParams(new FrameLayout.LayoutParams((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(40)));
            audioLayout.addView(audioView);
            errorView = (TextView) v.findViewById(R.id.error_view);
        }
    }

}
