/*
 * Serves favorites screens with LiveData for item lists per category, the selected item, per-item
 * progress and error messages. Loads, deletes and progress posts all run on one single-thread
 * executor, so they execute one at a time in the order they were submitted, and their results
 * reach observers through postValue. Each getItems call registers a repository change observer
 * that reloads that list; onCleared detaches them all and shuts the executor down. The repository
 * is set only by the nested factory.
 */
package com.cylevel.youchat.favorites.presentation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.favorites.data.FavoritesException;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.view.FavoriteCategory;
import com.cylevel.youchat.util.SingleLiveEvent;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoritesViewModel extends ViewModel {

    private MutableLiveData<Favorite> selectedItem = new MutableLiveData<>();

    /**
     * Each update posts a fresh single-entry map, so an observer sees one uid and its progress per
     * value.
     */
    private MutableLiveData<Map<String, Long>> progressByItem = new SingleLiveEvent<>();

    private MutableLiveData<String> errorMessage = new MutableLiveData<>();

    /**
     * Holds only the most recently registered observer; the list below keeps all of them so
     * onCleared can remove them.
     */
    private Observer repositoryObserver;

    private List<Observer> repositoryObservers = new ArrayList<>();

    private FavoritesService repository;

    private Executor executor = Executors.newSingleThreadExecutor();

    // Shared across instances so the repository is refreshed only once.
    private static boolean synced;

    public MutableLiveData<List<Favorite>> getItems(FavoriteCategory category) {

        // A new LiveData is made on each call, so two calls for the same category are loaded and
        // reloaded independently.
        MutableLiveData<List<Favorite>> items = new MutableLiveData<>();

        observeItems(category, items);

        loadItems(category, items);

        return items;
    }

    @Override
    protected void onCleared() {
        // Without a repository no observers were registered, so only the executor needs shutting
        // down.
        if (repository != null) {
            // Every observer registered by getItems is detached.
            java.util.Observable notifier = repository.touchChangeNotifier();
            for (Observer observer : repositoryObservers) {
                notifier.deleteObserver(observer);
            }
            repositoryObservers.clear();
        }
        ((ExecutorService) executor).shutdown();
        super.onCleared();
    }

    public void selectItem(Favorite item) {
        // postValue delivers the item on the main thread, whichever thread calls this.
        selectedItem.postValue(item);
    }

    public void deleteItem(String uid) {

        Runnable loader = new Runnable() {

            @Override
            public void run() {

                try {

                    // An empty uid is dropped inside the task, after the task has already been
                    // queued.
                    if (StringUtils.isEmpty(uid)) {
                        return;
                    }

                    // A FavoritesException is reported through errorMessage instead of reaching
                    // the caller, because it happens on the executor thread.
                    repository.remove(uid);

                } catch (FavoritesException e) {
                    errorMessage.postValue(e.getMessage());
                }
            }
        };

        executor.execute(loader);
    }

    public void setProgress(String uid, long progress) {

        Runnable loader = new Runnable() {

            @Override
            public void run() {

                Map<String, Long> map = new HashMap<>();

                map.put(uid, progress);

                progressByItem.postValue(map);
            }
        };

        executor.execute(loader);
    }

    public void resetProgress(String uid) {

        Runnable loader = new Runnable() {

            @Override
            public void run() {

                Map<String, Long> map = new HashMap<>();

                // A reset is a progress of 0 for the uid, posted like any other progress update.
                map.put(uid, 0l);

                progressByItem.postValue(map);
            }
        };

        executor.execute(loader);
    }

    public LiveData<Map<String, Long>> getProgress() {
        return progressByItem;
    }

    public LiveData<Favorite> getSelectedItem() {
        return selectedItem;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    private void observeItems(final FavoriteCategory category, final MutableLiveData<List<Favorite>> items) {

        // A model built without the factory has no repository, and then no change observer is
        // registered.
        if (repository == null) {
            return;
        }

        // The lambda captures category and items, so each repository change reloads exactly this
        // list.
        repositoryObserver = (observable, o) -> loadItems(category, items);

        repositoryObservers.add(repositoryObserver);
        repository.touchChangeNotifier().addObserver(repositoryObserver);
    }

    private void loadItems(final FavoriteCategory category, final MutableLiveData<List<Favorite>> items) {

        Runnable loader = new Runnable() {

            @Override
            public void run() {

                try {

                    List<Favorite> favorites = repository.findByTypes(category.getCategoryTypes());

                    // The static flag makes only the first load in the process call refresh. The
                    // list posted below is the one read before that refresh.
                    if (!synced) {
                        synced = true;
                        repository.refresh();
                    }

                    items.postValue(favorites);

                } catch (FavoritesException e) {
                    errorMessage.postValue(e.getMessage());
                }
            }
        };

        executor.execute(loader);
    }

    public static class FavoritesViewModelFactory implements ViewModelProvider.Factory {

        private FavoritesService repository;

        public FavoritesViewModelFactory(FavoritesService repository) {
            this.repository = repository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            FavoritesViewModel favoritesViewModel = new FavoritesViewModel();
            favoritesViewModel.repository = repository;
            return (T) favoritesViewModel;
        }
    }
}
