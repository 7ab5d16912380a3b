/*
 * Hosts six favorites list pages in a ViewPager tied to a TabLayout, with each page built as a
 * FavoritesListFragment whose arguments carry its tab index and the optional chat id. The toolbar
 * title and home button depend on whether a chat id was passed and on homeButtonVisible. Inside
 * MainChatActivity it also watches the activity-scoped FavoritesViewModel's progress. The first
 * entry is forwarded to the target fragment as a result, and then the back stack is popped.
 * selectedPage is saved and restored so the same page is shown again after recreation.
 */
package com.cylevel.youchat.favorites.view;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.data.FavoritesServiceFactory;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.util.StringUtils;

import java.util.Map;

public class FavoritesTabsFragment extends Fragment {

  private ViewPager viewPager;
  private TabLayout tabLayout;
  /**
   * Written by getItem, by the tab listener and by onCreate, and read by buildArguments and
   * onCreateView; -1 means no page to restore.
   */
  private int selectedPage = -1;
  private String chatId;
  /**
   * Read in setupToolbar, so setHomeButtonVisible must be called before the view is created to
   * take effect.
   */
  private boolean homeButtonVisible = true;

  public FavoritesTabsFragment() {

  }

  private boolean isMainChatActivity(Activity activity) {
    return activity instanceof MainChatActivity;
  }

  private void setSelectedPage(int selectedPage) {
    this.selectedPage = selectedPage;
  }

  /**
   * setHasOptionsMenu lets onOptionsItemSelected receive the home press. The title chosen here is
   * set again in onCreateView.
   */
  private void setupToolbar(View view) {
    Toolbar toolbar = (Toolbar) view.findViewById(R.id.tablet_favorites_toolbar);
    setHasOptionsMenu(true);
    if (getActivity() != null) {
      ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
      ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
      android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(homeButtonVisible);
      }
      if (actionBar == null) {
        return;
      }
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(null);
      toolbar.setTitle(chatId != null ? R.string.favorites_send_item : R.string.favorites);
    }
  }

  /**
   * The recipient id reaches each page through buildArguments; a null or empty id leaves the send
   * and select context actions available.
   */
  public static FavoritesTabsFragment newInstance(String recipientId) {
    FavoritesTabsFragment fragment = new FavoritesTabsFragment();
    Bundle args = new Bundle();
    args.putString("yc:chatId", recipientId);
    fragment.setArguments(args);
    return fragment;
  }

  public class FavoritesPagerAdapter extends FragmentPagerAdapter {

    FavoritesPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // Must stay in step with the six cases in getItem and the six tabs titled in setTabTitles.
      // Any position above 5 builds no fragment and returns null.
      return 6;
    }

    /**
     * Each position first records itself in selectedPage, because buildArguments reads that field.
     * For example, position 3 yields a list whose category is 3, which shows the audio empty text.
     */
    @Override
    public Fragment getItem(int position) {
      FavoritesListFragment fragment = null;
      switch (position) {
        case 0:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(0);
          break;
        case 1:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(1);
          break;
        case 2:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(2);
          break;
        case 3:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(3);
          break;
        case 4:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(4);
          break;
        case 5:
          fragment = FavoritesListFragment.newInstance();
          setSelectedPage(5);
          break;
      }
      if (fragment == null) {
        return null;
      }
      fragment.setArguments(buildArguments());
      return fragment;
    }

    /**
     * The chat id is added only when it is non-empty, so pages opened without a recipient get a
     * null chatId.
     */
    private Bundle buildArguments() {
      Bundle bundle = new Bundle();
      bundle.putInt("yc:favorites:selectedTab", selectedPage);
      if (!StringUtils.isNullOrEmpty(chatId)) {
        bundle.putString("yc:chatId", chatId);
      }
      return bundle;
    }
  }

  /**
   * Takes the first child of the TabLayout as the strip of tab views; weight 0 with wrap_content
   * makes each tab as wide as its text instead of sharing the width equally.
   */
  private void configureTabWidth(int position) {
    LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
    LinearLayout tabContainer = (LinearLayout) tabStrip.getChildAt(position);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
    layoutParams.weight = 0;
    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    tabContainer.setLayoutParams(layoutParams);
  }

  /**
   * Titles are set after setupWithViewPager has created the tabs; a missing tab is skipped.
   */
  private void setTabTitles(){
    TabLayout.Tab tabAll = tabLayout.getTabAt(0);
    if (tabAll != null) {
      tabAll.setText(R.string.favorites_tab_all);
      configureTabWidth(0);
    }
    TabLayout.Tab tabMedia = tabLayout.getTabAt(1);
    if (tabMedia != null) {
      tabMedia.setText(R.string.favorites_tab_media);
      configureTabWidth(1);
    }
    TabLayout.Tab tabText = tabLayout.getTabAt(2);
    if (tabText != null) {
      tabText.setText(R.string.favorites_tab_text);
      configureTabWidth(2);
    }
    TabLayout.Tab tabAudio = tabLayout.getTabAt(3);
    if (tabAudio != null) {
      tabAudio.setText(R.string.favorites_tab_audio);
      configureTabWidth(3);
    }
    TabLayout.Tab tabFiles = tabLayout.getTabAt(4);
    if (tabFiles != null) {
      tabFiles.setText(R.string.favorites_tab_files);
      configureTabWidth(4);
    }
    TabLayout.Tab tabLocations = tabLayout.getTabAt(5);
    if (tabLocations != null) {
      tabLocations.setText(R.string.favorites_tab_locations);
      configureTabWidth(5);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_favorites, container, false);
    FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getChildFragmentManager());
    viewPager = view.findViewById(R.id.favorites_view_pager);
    Toolbar toolbar = view.findViewById(R.id.tablet_favorites_toolbar);
    setupToolbar(view);
    toolbar.setTitle(StringUtils.isNullOrEmpty(this.chatId) ? R.string.favorites : R.string.favorites_send_item);
    // One page on each side of the current one is kept alive.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setAdapter(adapter);
    tabLayout = view.findViewById(R.id.favorites_tab_layout);
    tabLayout.setupWithViewPager(viewPager);
    if (getActivity() != null) {
      tabLayout.setSelectedTabIndicatorColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorAccent));
    }

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // Records the position of the tab being left, not the one being entered.
        setSelectedPage(tab.getPosition());
      }
    });

    setTabTitles();

    // onCreate sets 0 for a fresh fragment, so -1 arises only when restored state lacks the key.
    if (selectedPage != -1) {
      viewPager.setCurrentItem(selectedPage);
    }

    if (isMainChatActivity(getActivity())) {
      MainMenuViewModel mainMenuViewModel = ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class);
      FavoritesService service = new FavoritesServiceFactory().createService();
      FavoritesViewModel viewModel = ViewModelProviders.of(getActivity(), new FavoritesViewModel.FavoritesViewModelFactory(service)).get(FavoritesViewModel.class);

      // The progress map is keyed by favorite id with a lifetime value. Its first key and value
      // are handed to the target fragment as request code 1 with RESULT_OK, and then this screen
      // is popped off the back stack.
      viewModel.getProgress().observe(this, new Observer<Map<String, Long>>() {
        @Override
        public void onChanged(Map<String, Long> progress) {
          if (progress == null) {
            return;
          }
          Intent intent = new Intent();
          String[] ids = new String[1];
          progress.keySet().toArray(ids);
          String id = ids[0];
          Long lifetime = progress.get(id);
          intent.putExtra("yc:INTENT_SEND_FAVORITE_TO_CONTACTS", id);
          intent.putExtra("yc:INTENT_SEND_FAVORITE_LIFETIME", lifetime);
          Fragment frag = FavoritesTabsFragment.this.getTargetFragment();
          if (frag != null) {
            frag.onActivityResult(1, -1, intent);
          }
          if (getActivity() == null) {
            return;
          }
          viewModel.getProgress().removeObservers(getActivity());
          getActivity().getSupportFragmentManager().popBackStack();
        }
      });
    }

    return view;
  }

  /**
   * The home press pops this fragment but still goes on to the default handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home && getActivity() != null) {
      getActivity().getSupportFragmentManager().popBackStack();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restored fragment reuses its saved page and home-button state; a new one starts on the
    // first tab. The chat id is always read from the arguments.
    if (savedInstanceState != null) {
      selectedPage = savedInstanceState.getInt("yc:favorites:lastSelectedPage", -1);
      homeButtonVisible = savedInstanceState.getBoolean("yc:favorites:homeButtonVisibility", true);
    } else {
      selectedPage = 0;
    }
    if (getArguments() != null) {
      chatId = getArguments().getString("yc:chatId");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putInt("yc:favorites:lastSelectedPage", selectedPage);
    bundle.putBoolean("yc:favorites:homeButtonVisibility", homeButtonVisible);
  }

  /**
   * Saved in onSaveInstanceState, so it survives recreation.
   */
  public void setHomeButtonVisible(boolean homeButtonVisible) {
    this.homeButtonVisible = homeButtonVisible;
  }
}
