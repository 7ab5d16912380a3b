/*
 * Binds an audio-file message row and drives its download. bind takes the first media item and
 * turns a "stored" item whose file is gone into "failed". It then shows the spinner, player, retry
 * or error views according to the item's kind, and starts a download for kind 0. download fetches
 * the URL into the cache download path keyed by the sender. It writes the new kind, and on success
 * the saved path into the mime-type field, back to the item and reports the item to the MUC
 * repository. showRetry wires a retry button that calls download again.
 */
package com.cylevel.youchat.muc.view.message;

import android.view.View;

import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.download.FileDownloader;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.util.List;

public class FileMessageHolder extends BaseMessageBinder<MediaGroupMessage> {

    private MessageAdapter.AudioViewHolder views;

    /**
     * Last bound message; the success callback compares the download id against this message's id
     * to decide whether to update the views directly.
     */
    private MediaGroupMessage message;

    public FileMessageHolder(MessageAdapter.AudioViewHolder views) {
        super(views);
        this.views = views;
        this.views.setBinder(this);
    }

    @Override
    public void bind(MediaGroupMessage message, boolean isActionArea) {
        super.bind(message, isActionArea);
        this.message = message;

        List<MediaItem> items = message.getContent();
        // With no content the method returns early, leaving any state from an earlier binding in
        // the views.
        if (items.size() == 0) {
            return;
        }

        // only the first item is shown
        final MediaItem item = items.get(0);

        // Must run before the switch, so that a kind-2 item whose file was deleted takes the
        // failed branch and offers retry instead of an audio player with no file.
        validateFile(item);

        // kinds: 0 not loaded, 1 downloading, 2 stored locally, 1000 failed, 1002 not found
        switch (item.getKind()) {
            case 0: {
                views.progressBar.setVisibility(View.VISIBLE);
                views.progressBar.spin();
                views.retryButton.setVisibility(View.GONE);
                views.audioView.setVisibility(View.INVISIBLE);
                views.errorView.setVisibility(View.GONE);

                download(item);

                break;
            }

            case 1: {
                views.progressBar.setVisibility(View.VISIBLE);
                views.progressBar.spin();
                views.errorView.setVisibility(View.GONE);
                views.retryButton.setVisibility(View.GONE);
                views.audioView.setVisibility(View.INVISIBLE);
                break;
            }

            case 2: {
                views.errorView.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.GONE);
                views.retryButton.setVisibility(View.GONE);
                views.audioView.setVisibility(View.VISIBLE);
                // For kind 2 the mime-type field holds the local file path written in onSuccess,
                // and that path is what the audio view is given.
                views.audioView.setAudio(message.getId().toString(), item.getMimeType());
                break;
            }

            case 1000: {
                views.errorView.setVisibility(View.GONE);
                showRetry(item);

                views.audioView.setVisibility(View.GONE);

                break;
            }

            case 1002: {
                // Kind 1002 comes from a 404 status in download and also shows the error view,
                // while 1000 keeps the error view hidden; both kinds offer retry.
                views.errorView.setVisibility(View.VISIBLE);
                showRetry(item);

                views.audioView.setVisibility(View.GONE);

                break;
            }

            default:
                break;
        }
    }

    private void validateFile(MediaItem item) {
        // In this class the mime-type field stores the local file path, so a null or non-existent
        // path means the stored copy is gone.
        if (item.getKind() == 2 &&
                (item.getMimeType() == null || !(new File(item.getMimeType())).exists())) {

            item.setKind(1000);
        }
    }

    /**
     * Hides the spinner and shows retry, which starts the download again.
     */
    private void showRetry(final MediaItem item) {
        views.progressBar.setVisibility(View.GONE);
        views.retryButton.setVisibility(View.VISIBLE);
        // The listener is replaced on every call, so a reused row retries only the item it was
        // last given.
        views.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                views.retryButton.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.VISIBLE);

                download(item);
            }
        });
    }

    private void download(final MediaItem item) {
        // Without a URL there is nothing to fetch, so the item goes straight to failed and the
        // retry button is shown.
        if (StringUtils.isEmpty(item.getUrl())) {
            item.setKind(1000);
            showRetry(item);
        } else {

            FileDownloader downloader = new FileDownloader();

            // The sender value serves as both the download id and the cache file key, and both
            // callbacks match results by it.
            final String id = item.getSender();
            final String filePath = CacheDirsHolder.getInstance().getDownloadPath(id);

            // The item is marked downloading before the request starts, so a re-bind in the
            // meantime takes the spinner-only branch instead of starting a second download.
            item.setKind(1);
            downloader.download(id, item.getUrl(), filePath, new FileDownloader.Listener() {
                @Override
                public void onFailure(String id, int status) {
                    // Results for other ids are ignored; a 404 status becomes 1002 (not found) and
                    // any other status becomes 1000.
                    if (item.getSender().equals(id)) {
                        if (status == 404) {
                            item.setKind(1002);
                        } else {
                            item.setKind(1000);
                        }

                        // This branch updates no views; the new kind is only written to the item
                        // and published to the repository.
                        MucProvider.getRepository().onChatEvent(item);
                    }
                }

                @Override
                public void onSuccess(String id) {
                    if (item.getSender().equals(id)) {
                        item.setMimeType(filePath);
                        item.setKind(2);
                        // Views change directly only when the id equals the bound message's id;
                        // otherwise only the item and the repository see the result.
                        if (id.equals(FileMessageHolder.this.message.getId().toString())) {
                            views.progressBar.setVisibility(View.GONE);
                            views.retryButton.setVisibility(View.GONE);
                            views.audioView.setVisibility(View.VISIBLE);
                            views.audioView.setAudio(id, filePath);
                        }

                        MucProvider.getRepository().onChatEvent(item);
                    }
                }

                @Override
                public void onStart(String id) {

                }
            });
        }
    }

    @Override
    public View getContentView() {
        return views.audioView;
    }
}
