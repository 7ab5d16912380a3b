/*
 * Hosts the favorites tabs fragment, passes on an optional chat id from the launching intent, and
 * returns a chosen favorite to the caller. Fragments can register back interceptors that get first
 * say on back presses. The activity observes the view model's progress map; a non-null map sets a
 * RESULT_OK result with a favorite id and lifetime, then finishes the activity.
 */
package com.cylevel.youchat.favorites.view;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.data.FavoritesServiceFactory;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FavoritesActivity extends BaseActivity {

    /**
     * An implementation returns true when it has handled the back press.
     */
    public interface BackInterceptor {
        boolean handleBack();
    }

    /**
     * Entries are never removed here; each one stays for the activity's lifetime.
     */
    private List<BackInterceptor> backInterceptors = new LinkedList<>();

    private String chatId;

    private void addFavoritesFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment favoritesTabsFragment = new FavoritesTabsFragment();
        // The chat id is forwarded only when it is non-empty; otherwise the fragment gets no
        // arguments.
        if(!StringUtils.isEmpty(chatId)){
            Bundle args = new Bundle();
            args.putString("yc:chatId", chatId);
            favoritesTabsFragment.setArguments(args);
        }
        FragmentTransaction tx = fm.beginTransaction();
        tx.replace(R.id.container_frameLayout, favoritesTabsFragment);
        tx.commit();
    }

    /**
     * Registers only when fragment.getActivity() returns a FavoritesActivity. Otherwise nothing is
     * registered.
     */
    public static void registerBackInterceptor(Fragment fragment, BackInterceptor backInterceptor) {
        if (fragment.getActivity() instanceof FavoritesActivity) {
            ((FavoritesActivity) fragment.getActivity()).addBackInterceptor(backInterceptor);
        }
    }

    public void addBackInterceptor(BackInterceptor backInterceptor) {
        this.backInterceptors.add(backInterceptor);
    }

    @Override
    public void onBackPressed() {
        boolean goBack = false;
        if (backInterceptors.size() > 0) {
            // Every interceptor is called even after one returns true, because |= does not
            // short-circuit. Back is consumed if any of them returned true; for example, results
            // false, true, false give true, so super is skipped.
            for (BackInterceptor backInterceptor : backInterceptors) {
                goBack |= backInterceptor.handleBack();
            }
            if (goBack) { return; }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites_container);

        if (getIntent().getExtras() != null) {
            chatId = getIntent().getExtras().getString("yc:chatId");
        }

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            addFavoritesFragment();
        }

        FavoritesService service = new FavoritesServiceFactory().createService();
        // Scoped to this activity, so other callers that use this activity as owner get the same
        // instance.
        FavoritesViewModel viewModel = ViewModelProviders.of(FavoritesActivity.this,
                new FavoritesViewModel.FavoritesViewModelFactory(service))
                .get(FavoritesViewModel.class);

        viewModel.getProgress()
                .observe(FavoritesActivity.this, new Observer<Map<String, Long>>() {
            @Override
            public void onChanged(@Nullable Map<String, Long> progress) {

                if (progress == null) {return;}

                Intent intent = new Intent();

                // toArray places the key into this one-slot array; for a one-entry map that is its
                // only key, and its value is the lifetime sent back.
                String[] favoriteIds = new String[1];
                progress.keySet().toArray(favoriteIds);
                String headFavoriteId = favoriteIds[0];
                Long lifetime = progress.get(headFavoriteId);
                intent.putExtra("yc:INTENT_SEND_FAVORITE_TO_CONTACTS", headFavoriteId);
                intent.putExtra("yc:INTENT_SEND_FAVORITE_LIFETIME", lifetime);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
