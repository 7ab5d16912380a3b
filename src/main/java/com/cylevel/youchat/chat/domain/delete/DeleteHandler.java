/*
 * Holds the local store and remote deleter and lazily builds the two functions the delete flow
 * runs. One removes a message remotely and then locally; the other asks the remote side whether a
 * request is deletable. Each getter caches its instance in a field, so one handler hands back the
 * same function objects on later calls.
 */
package com.cylevel.youchat.chat.domain.delete;

import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.util.StringUtils;

import android.arch.core.util.Function;

public class DeleteHandler {

    private LocalMessageStore localStore;
    private RemoteDeleter remoteDeleter;

    private DeleteMessageFunction messageDeleter;
    private DeletableFilter allowedFilter;

    public DeleteHandler(LocalMessageStore store, RemoteDeleter remote) {
        localStore = store;
        remoteDeleter = remote;
    }

    public DeleteMessageFunction getMessageDeleter() {
        if (messageDeleter == null)
            messageDeleter = new DeleteMessageFunction(localStore, remoteDeleter);

        return messageDeleter;
    }

    DeletableFilter getAllowedFilter() {
        if (allowedFilter == null) allowedFilter = new DeletableFilter(remoteDeleter);
        return allowedFilter;
    }

    static class DeleteMessageFunction implements Function<DeleteRequest, Result<Void>> {

        private LocalMessageStore localStore;
        private RemoteDeleter remoteDeleter;

        DeleteMessageFunction(LocalMessageStore store, RemoteDeleter deleter) {
            localStore = store;
            remoteDeleter = deleter;
        }

        @Override
        public Result<Void> apply(DeleteRequest request) {

            // The request's senderId slot carries the local path here. When it is null, the path
            // is looked up by message id and written back, so the same request carries it into
            // later steps.
            String path = request.getSenderId();
            if (path == null)
                path = localStore.getLocalPath(request.getMessageId());
            request.setSenderId(path);

            String messageId = request.getMessageId();
            DeleteType type = request.getDeleteType();

            // For every type except PRIVATE_MY, and only when recipients exist, the recipient list
            // goes to isDeletableAll. A null recipient list would throw here.
            if (!DeleteType.PRIVATE_MY.equals(request.getDeleteType()) && !request.getRecipients().isEmpty())
                remoteDeleter.isDeletableAll(request.getRecipients());

            // nothing to delete remotely, remove it locally only
            if (StringUtils.isNullOrEmpty(path)) {
                localStore.removeMessage(request.getMessageId());
                return new Result<>(null);
            }

            // A null from deleteRemotely is passed straight back, and a failed Result is returned
            // with the local copy kept. On success the message is removed locally and null is
            // returned, which DeleteInteractor treats as not failed. Only the empty-path branch
            // returns a non-null success Result.
            Result<Void> deleted = remoteDeleter.deleteRemotely(messageId, type);

            if (deleted == null) return null;
            if (!deleted.isSuccess()) return deleted;
            // if deleted, then remove
            localStore.removeMessage(request.getMessageId());

            return null;
        }
    }

    /**
     * Wraps RemoteDeleter.isDeletable as a Function, so the interactor can run it after the delete
     * step.
     */
    static class DeletableFilter implements Function<DeleteRequest, Boolean> {

        private RemoteDeleter remoteDeleter;

        DeletableFilter(RemoteDeleter deleter) {
            remoteDeleter = deleter;
        }

        @Override
        public Boolean apply(DeleteRequest request) {
            return remoteDeleter.isDeletable(request);
        }
    }
}
