/*
 * Loads the stored messages for a list of ids and sends their media URLs and file captions, with a
 * page size, to MediaApi.duplicateMedia. The returned ForwardItems are then applied back onto
 * those messages before they are saved. The input pair holds the ids passed to store.loadChats and
 * the page size. On success the forward items are matched to messages by origin. On a non-IO API
 * error every message gets status 1000. On an IO error the error is returned and the messages are
 * saved unchanged. MessageStore supplies the loading and saving.
 */
package com.cylevel.youchat.chat.usecase.messages;

import android.util.Pair;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class LoadMessagesTask extends AsyncUseCase<ApiResult<List<ChatMessage>>, Pair<List<String>, Integer>> {

    private MediaApi apiClient;
    private MessageStore store;

    public LoadMessagesTask(Executor executor, MediaApi apiClient, MessageStore store) {
        this.executor = executor;
        this.apiClient = apiClient;
        this.store = store;
    }

    /**
     * Media groups contribute every non-empty item URL and file messages their non-empty caption;
     * any other message type contributes nothing.
     */
    private List<String> collectPhones(ChatMessage chatMessage) {
        if (chatMessage instanceof MediaGroupMessage) {
            MediaGroupMessage groupMessage = (MediaGroupMessage) chatMessage;
            ArrayList<String> phones = new ArrayList<>(groupMessage.getContent().size());

            for (MediaItem item : groupMessage.getContent()) {
                if (StringUtils.isEmpty(item.getUrl())) continue;
                phones.add(item.getUrl());
            }
            return phones;
        } else if (chatMessage instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) chatMessage;
            List<String> phones = new ArrayList<>();
            if (!StringUtils.isEmpty(fileMessage.getContent().getCaption())) {
                phones.add(fileMessage.getContent().getCaption());
            }
            return phones;
        }
        return new ArrayList<>();
    }

    /**
     * For each forward item, bucket collects the messages whose file caption or media item URL
     * equals its origin; a media group is added once per matching item, so it can appear more than
     * once. Bucket messages then take siblings from the front of the list: with 3 messages and 2
     * siblings, the first two apply a sibling and the third gets status 1000.
     */
    private void attachMessages(List<ForwardItem> forwardItems, List<ChatMessage> chatMessages) {
        for (ForwardItem forwardItem : forwardItems) {
            List<ChatMessage> bucket = new ArrayList<>();
            for (ChatMessage chatMessage : chatMessages) {
                if (chatMessage instanceof FileMessage) {
                    FileMessage fileMessage = (FileMessage) chatMessage;
                    if (fileMessage.getContent().getCaption() != null && fileMessage.getContent().getCaption().equals(forwardItem.getOrigin())) {
                        bucket.add(fileMessage);
                    }
                } else if (chatMessage instanceof MediaGroupMessage) {
                    MediaGroupMessage groupMessage = (MediaGroupMessage) chatMessage;
                    for (MediaItem item : groupMessage.getContent()) {
                        if (item.getUrl() != null && item.getUrl().equals(forwardItem.getOrigin())) {
                            bucket.add(groupMessage);
                        }
                    }
                }
            }
            List<ForwardItem> siblings = forwardItem.getSiblings();

            for (ChatMessage chatMessage : bucket) {
                if (siblings.isEmpty()) {
                    chatMessage.setStatus(1000);
                    continue;
                }
                ForwardItem item = siblings.get(0);
                chatMessage.apply(item);
                siblings.remove(0);
            }
        }
    }

    @Override
    protected ApiResult<List<ChatMessage>> doInBackground(Pair<List<String>, Integer> listIntegerPair) {
        // Posting null first clears any earlier result before this run.
        result.postValue(null);
        List<String> myContacts = listIntegerPair.first;
        Integer myPageSize = listIntegerPair.second;
        List<ChatMessage> messageList = store.loadChats(myContacts);
        List<String> concatedPhones = new ArrayList<>(messageList.size());
        for (ChatMessage chatMessage : messageList) {
            // The whole list of the message is added once any entry of it is not collected yet
            List<String> phones = collectPhones(chatMessage);
            // Trace: with concatedPhones empty and phones [a, b], a triggers addAll giving [a, b]
            // and b is then found; with [a] already present, b triggers addAll giving [a, a, b].
            for (String s : phones) {
                if (!concatedPhones.contains(s)) {
                    concatedPhones.addAll(phones);
                }
            }
        }
        ApiResult<List<ForwardItem>> results = apiClient.duplicateMedia(concatedPhones, myPageSize);
        if (results.isSuccess()) {
            attachMessages(results.getValue(), messageList);
            store.saveChats(messageList);
            // Unlike the two error branches, this path does not post to result, so LiveData
            // observers keep the null posted at the start.
            return new ApiResult<>(messageList);
        } else {
            ApiError error = results.getError();
            boolean isIoException = false;
            // Only the reason string "ERROR_IO_EXCEPTION" counts as an IO failure; every other
            // reason goes to the status-1000 branch.
            switch (error.getReason()) {
                case "ERROR_IO_EXCEPTION":
                    isIoException = true;
                    break;
            }
            // Non-IO errors still report a value result holding the messages, each marked with
            // status 1000; IO errors report the error itself.
            if (!isIoException) {
                for (ChatMessage chatMessage : messageList) {
                    chatMessage.setStatus(1000);
                }
                ApiResult<List<ChatMessage>> apiResult = new ApiResult<>(messageList);
                result.postValue(apiResult);
                store.saveChats(messageList);
                return apiResult;
            } else {
                ApiResult<List<ChatMessage>> value = new ApiResult<>(error);
                result.postValue(value);
                store.saveChats(messageList);
                return value;
            }
        }
    }

    /**
     * Supplied by the caller of ChatUseCaseFactory.createMessagesLoader; loadChats provides the
     * messages for the given ids and saveChats receives them back after processing.
     */
    public interface MessageStore {
        List<ChatMessage> loadChats(List<String> phones);

        void saveChats(List<ChatMessage> messages);
    }
}
