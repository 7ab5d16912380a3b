package com.cylevel.youchat.chat.delete;

import androidx.arch.core.util.Function;

import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.domain.delete.LocalMessageStore;
import com.cylevel.youchat.chat.domain.delete.RemoteDeleter;
import com.cylevel.youchat.util.BinaryFunction;

import java.util.List;

/**
 * The delete steps of one chat, as the delete use case calls them: the local store side (remove a
 * message, find the archive id the server knows it by) and the remote side (delete it on the
 * server, tell the other party, delete its media). Each step is a function handed to the Builder.
 */
public class DeleteFacade implements LocalMessageStore, RemoteDeleter {
    private final String ownerId;
    private BinaryFunction<String, String, Void> dispatcher;
    private BinaryFunction<String, DeleteType, Result<Void>> deleteOperation;
    private Function<DeleteRequest, Boolean> messageFilter;
    private Function<List<String>, Boolean> recipientFilter;
    private Function<String, String> idTransformer;

    private DeleteFacade(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public void removeMessage(String messageId) {
        dispatcher.apply(ownerId, messageId);
    }

    /**
     * The archive id of the message, null when the server never stored it.
     */
    @Override
    public String getLocalPath(String messageId) {
        return idTransformer.apply(messageId);
    }

    @Override
    public Result<Void> deleteRemotely(String messageId, DeleteType type) {
        return deleteOperation.apply(messageId, type);
    }

    @Override
    public boolean isDeletable(DeleteRequest request) {
        Boolean sent = messageFilter.apply(request);
        return sent != null && sent;
    }

    @Override
    public boolean isDeletableAll(List<String> recipientList) {
        Boolean deleted = recipientFilter.apply(recipientList);
        return deleted != null && deleted;
    }

    public static class Builder {
        private final DeleteFacade facade;

        /**
         * The jid of the chat is not kept: every step works by the owner (chat) id.
         */
        public Builder(String ownerId, String jid) {
            facade = new DeleteFacade(ownerId);
        }

        public Builder withDispatcher(BinaryFunction<String, String, Void> dispatcher) {
            facade.dispatcher = dispatcher;
            return this;
        }

        public Builder withDeleteOperation(BinaryFunction<String, DeleteType, Result<Void>> deleteOperation) {
            facade.deleteOperation = deleteOperation;
            return this;
        }

        public Builder withMessageFilter(Function<DeleteRequest, Boolean> messageFilter) {
            facade.messageFilter = messageFilter;
            return this;
        }

        public Builder withRecipientFilter(Function<List<String>, Boolean> recipientFilter) {
            facade.recipientFilter = recipientFilter;
            return this;
        }

        public Builder withIdTransformer(Function<String, String> idTransformer) {
            facade.idTransformer = idTransformer;
            return this;
        }

        public DeleteFacade build() {
            return facade;
        }
    }
}
