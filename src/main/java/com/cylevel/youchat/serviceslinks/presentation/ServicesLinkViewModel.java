/*
 * Holds the services screen's link list and the link the user picked, exposing both as LiveData
 * built on SingleLiveEvent. The repository is set by the nested Factory, the only place shown that
 * sets it. Loading reads the repository on the calling thread and posts the result. Saving passes
 * a new order straight through.
 */
package com.cylevel.youchat.serviceslinks.presentation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.serviceslinks.domain.ServicesLinks;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinksRepository;
import com.cylevel.youchat.util.SingleLiveEvent;

import java.util.List;

public class ServicesLinkViewModel extends ViewModel {

    private MutableLiveData<List<ServicesLinks>> links = new SingleLiveEvent<>();
    private MutableLiveData<ServicesLinks> selectedLink = new SingleLiveEvent<>();

    private ServicesLinksRepository repository;

    public void selectLink(ServicesLinks site) {
        // postValue hands the value to the main thread, so this can be called from any thread.
        selectedLink.postValue(site);
    }

    public void saveLinks(List<ServicesLinks> servicesLinks) {
        repository.saveLinks(servicesLinks);
    }

    public MutableLiveData<ServicesLinks> getSelectedLink() {
        return selectedLink;
    }

    public LiveData<List<ServicesLinks>> loadLinks() {
        // The repository read runs on the calling thread, and observers get the list when the
        // posted value is delivered.
        links.postValue(repository.getLinks());
        return links;
    }

    public  static class Factory implements ViewModelProvider.Factory {
        private final ServicesLinksRepository repository;

        public Factory(ServicesLinksRepository repository) {
            this.repository = repository;
        }


        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is ignored: this factory builds a ServicesLinkViewModel and casts it to T
            // unchecked.
            final ServicesLinkViewModel v = new ServicesLinkViewModel();
            // The repository must be set before loadLinks or saveLinks are called, and this
            // factory is where that happens.
            v.repository = repository;
            return ((T) v);
        }

    }
}
