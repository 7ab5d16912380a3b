/*
 * Loads the contact list from the chat API on the given executor and publishes the outcome through
 * the inherited result LiveData. doInBackground first clears the published value. It then issues a
 * contacts request whose callback wraps either the list or the error in an ApiResult and posts it.
 */
package com.cylevel.youchat.chat.add_contact.contacts;

import android.arch.lifecycle.MutableLiveData;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.ContactInfo;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * An asynchronous task implementation that performs the loading
 * of the list of contacts.
 */
public class ContactListLoader extends AsyncUseCase<ApiResult<List<ContactInfo>>, Void> {

    /**
     * The network API client.
     */
    private ChatApiService apiClient;

    /**
     * Stores the executor in the inherited field that runs this task.
     */
    public ContactListLoader(Executor executor, ChatApiService apiClient) {
        this.executor = executor;
        this.apiClient = apiClient;
    }

    @Override
    protected ApiResult<List<ContactInfo>> doInBackground(Void arg) {
        final MutableLiveData<ApiResult<List<ContactInfo>>> out = result;
        // Posting null first clears the previous outcome, so observers can tell that the new
        // request has not answered yet.
        out.postValue(null);
        final ApiResult[] contacts = new ApiResult[1];
        apiClient.new ContactsListRequest(new ResponseCallback<List<ContactInfo>>() {
            @Override
            public void onSuccess(List<ContactInfo> response) {
                contacts[0] = new ApiResult(response);
                out.postValue(contacts[0]);
            }

            @Override
            public void onError(ApiError error) {

                contacts[0] = new ApiResult(error);
                out.postValue(contacts[0]);
            }
        }).execute();

        return contacts[0];
    }
}
