/*
 * Binds a media-group message as an audio player, using only its first media item and driving a
 * status on that item: not requested, downloading, failed, missing on the server, or downloaded.
 * Binding a not-requested item starts the download at once. The downloader's callbacks update the
 * item's status and store it through the chat service, and on success they redraw this holder only
 * if it still shows that item. A downloaded item keeps its cached file path in its mime-type
 * field, and both the player setup and the missing-file check read it back from there.
 */
package com.cylevel.youchat.chat.messages;

import android.view.View;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.download.FileDownloader;

import app.storage.CacheDirsHolder;

import java.io.File;
import java.util.List;

public class AudioMessageViewHolder extends BaseMessageBinder<MediaGroupMessage> {

    private MessageAdapter.AudioViewHolder binding;
    /**
     * Handed to the audio view only when an item is bound in downloaded status, so a listener set
     * after bind takes effect on the next bind.
     */
    private Runnable playStartListener;
    /**
     * Item shown by the latest bind; a download that finishes after the holder was rebound to
     * another item compares against it and leaves the views alone.
     */
    private MediaItem boundItem;

    AudioMessageViewHolder(MessageAdapter.AudioViewHolder binding) {
        super(binding);
        this.binding = binding;
        binding.setBinder(this);
    }

    @Override
    public void bind(MediaGroupMessage messageItem, boolean isMine) {
        super.bind(messageItem, isMine);
        List<MediaItem> mediaItems = messageItem.getItems();
        // With no items the method returns before touching the progress, retry, audio or error
        // views, so they keep their earlier state.
        if (mediaItems.size() == 0)
            return;
        MediaItem item = mediaItems.get(0);
        boundItem = item;
        // Runs before the switch so that a downloaded item whose cached file is gone shows the
        // retry button instead of a broken player.
        markMissingFile(item);

        switch (item.getKind()) {
            // not requested yet
            case 0:
                binding.progressBar.setVisibility(View.VISIBLE);
                binding.progressBar.spin();
                binding.retryButton.setVisibility(View.GONE);
                binding.audioView.setVisibility(View.INVISIBLE);
                binding.errorView.setVisibility(View.GONE);
                downloadAudio(item);
                break;
            // download in progress
            case 1:
                binding.progressBar.setVisibility(View.VISIBLE);
                binding.progressBar.spin();
                binding.retryButton.setVisibility(View.GONE);
                binding.audioView.setVisibility(View.INVISIBLE);
                binding.errorView.setVisibility(View.GONE);
                break;
            // download failed
            case 1000:
                binding.errorView.setVisibility(View.GONE);
                binding.progressBar.setVisibility(View.GONE);
                binding.retryButton.setVisibility(View.VISIBLE);
                // Retry reruns the download; an empty URL makes downloadAudio set the failed
                // status synchronously, which the check below catches to put the retry button
                // back.
                binding.retryButton.setOnClickListener(v -> {
                    binding.retryButton.setVisibility(View.GONE);
                    binding.progressBar.setVisibility(View.VISIBLE);
                    downloadAudio(item);
                    if (item.getKind() == 1000) {
                        binding.progressBar.setVisibility(View.GONE);
                        binding.retryButton.setVisibility(View.VISIBLE);
                    }
                });
                binding.audioView.setVisibility(View.GONE);
                break;
            // file not found on the server
            case 1002:
                binding.errorView.setVisibility(View.VISIBLE);
                binding.progressBar.setVisibility(View.GONE);
                binding.retryButton.setVisibility(View.VISIBLE);
                binding.retryButton.setOnClickListener(v -> {
                    binding.retryButton.setVisibility(View.GONE);
                    binding.progressBar.setVisibility(View.VISIBLE);
                    downloadAudio(item);
                    if (item.getKind() == 1000) {
                        binding.progressBar.setVisibility(View.GONE);
                        binding.retryButton.setVisibility(View.VISIBLE);
                    }
                });
                binding.audioView.setVisibility(View.GONE);
                break;
            // downloaded
            case 2:
                binding.progressBar.setVisibility(View.GONE);
                binding.retryButton.setVisibility(View.GONE);
                binding.audioView.setVisibility(View.VISIBLE);
                // Here the player gets the message id and the cached path kept in the mime-type
                // field; the success callback below passes its url argument instead.
                binding.audioView.setAudio(messageItem.getId().toString(), item.getMimeType());
                binding.errorView.setVisibility(View.GONE);
                binding.audioView.setOnPlayStart(playStartListener);
                break;
        }
    }

    private void downloadAudio(MediaItem item) {
        if (StringUtils.isEmpty(item.getUrl())) {
            // An item with no URL goes straight to the failed status and its retry button without
            // contacting the downloader.
            item.setKind(1000);
            binding.progressBar.setVisibility(View.GONE);
            binding.retryButton.setVisibility(View.VISIBLE);
            // Replaces the listener set in bind, so a later tap calls downloadAudio directly
            // without the bind-time visibility changes.
            binding.retryButton.setOnClickListener(v -> downloadAudio(item));
            return;
        }

        FileDownloader downloader = new FileDownloader();
        String mediaName = item.getId();
        String filePath = CacheDirsHolder.getInstance()
                .getFilePath(mediaName);
        // Marked downloading before the request, so a rebind during the transfer shows the spinner
        // and does not start a second download.
        item.setKind(1);

        downloader.download(mediaName, item.getUrl(), filePath, new FileDownloader.Listener() {
            @Override
            public void onStart(String uuid) {
            }

            @Override
            public void onFailure(String url, int statusCode) {
                if (!item.getId().equals(url))
                    return;
                // A 404 response becomes the not-found status and any other failure the generic
                // failed status; neither redraws the views, so the change shows on the next bind.
                if (statusCode == 404) {
                    item.setKind(1002);
                } else {
                    item.setKind(1000);
                }
                ServiceLocator.getChatService().addMediaItem(item);
            }

            @Override
            public void onSuccess(String url) {
                if (!item.getId().equals(url))
                    return;
                // The cached path goes into the mime-type field, where markMissingFile and bind
                // read it later.
                item.setMimeType(filePath);
                item.setKind(2);
                ServiceLocator.getChatService().addMediaItem(item);
                // The item is saved before this check, so the new status is kept even when the
                // holder now shows another message.
                if (boundItem == null || !item.getId().equals(boundItem.getId()))
                    return;
                binding.progressBar.setVisibility(View.GONE);
                binding.retryButton.setVisibility(View.GONE);
                binding.audioView.setVisibility(View.VISIBLE);
                binding.audioView.setAudio(url, filePath);
            }
        });
    }

    /**
     * Demotes a downloaded item to failed when no path is recorded or the recorded file no longer
     * exists.
     */
    private void markMissingFile(MediaItem item) {
        if (item.getKind() == 2 &&
                (item.getMimeType() == null || !new File(item.getMimeType()).exists()))
            item.setKind(1000);
    }

    public void setPlayStartListener(Runnable playStartListener) {
        this.playStartListener = playStartListener;
    }

    @Override
    public View getContentView() {
        return binding.audioLayout;
    }

}
