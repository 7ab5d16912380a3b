/*
 * Builds a four-page pager screen (chats, call history, contacts, profile) driven by a TabLayout,
 * with a phone layout and a tablet layout chosen by menuReady, which setMenuReady() must set
 * before onCreateView runs. In tablet mode initTabs() adds a top bar with a profile header and a
 * toolbar menu whose items change per page. In that mode onStart() and onStop() subscribe to and
 * dispose of profile updates, whose requests run on a single background thread. Page switches, tab
 * selections and scroll offsets reset search in the child pages or notify them, and those pages
 * are found by the pager's fragment tags. The keyboard state is stored in keyboardShown and posted
 * to the contacts and profile pages on the UI thread, while the view model's muted value resizes
 * the main content.
 */
package com.cylevel.youchat.chat;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.signature.MediaStoreSignature;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.ui.history.CallHistoryFragment;
import com.cylevel.youchat.chat.add_contact.InviteActivity;
import com.cylevel.youchat.chat.add_contact.MobileContactsActivity;
import com.cylevel.youchat.chat.add_contact.QRScanMember;
import com.cylevel.youchat.chat.add_contact.SearchUserActivity;
import com.cylevel.youchat.chat.fragment.MeFragment;
import com.cylevel.youchat.chat.fragment.MeSettingsFragment;
import com.cylevel.youchat.chatlist.presentation.ChatListFragment;
import com.cylevel.youchat.contacts.ContactsFragment;
import com.cylevel.youchat.muc.muccreate.MucCreateActivity;
import com.cylevel.youchat.muc.view.ScanMucQRActivity;
import com.cylevel.youchat.setup.editprofile.TabletEditProfileActivity;
import com.cylevel.youchat.state.counter.CounterStore;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TabletMainMenuFragment extends Fragment {
    private FloatingActionsMenu floatingMenu;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View rootView;
    /**
     * Index of the last selected page, or -1 when none; saved to and restored from the bundle, and
     * reapplied to the pager in onCreateView.
     */
    private int selectedPage = -1;
    /**
     * Chooses the tablet layout; false until setMenuReady() is called, and read in onCreateView,
     * onStart, the scroll listener and the tab listeners, so it must be set before the view is
     * created.
     */
    private boolean menuReady = false;

    /**
     * A single thread that runs the profile requests off the main thread; shut down in onDestroy,
     * after which it accepts no new tasks.
     */
    private Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    private VCardLoader profileStore;
    /**
     * Assigned only by setupTopBar in tablet mode; the adapter and the scroll listener treat a
     * non-null value as meaning tablet mode.
     */
    private Menu toolbarMenu;
    private TextView profileTitle;
    private ImageView profileImage;
    private Disposable profileSubscription;
    private View mainContent;
    /**
     * Last state given to setKeyboardShown; the posted runnables read this field when they run,
     * not when they are posted, so the latest call wins.
     */
    private boolean keyboardShown = false;
    private MainMenuViewModel mainMenuViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        floatingMenu = (FloatingActionsMenu) rootView.findViewById(R.id.floating_menu);
        if (floatingMenu != null) {
            // Hidden at start; the scroll listener shows it only near the contacts page in phone
            // mode.
            floatingMenu.setVisibility(View.INVISIBLE);
        }
        // Uses the child fragment manager, so the pages belong to this fragment and every tag
        // lookup below has to go through getChildFragmentManager().
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one attached, so from page 1 or 2 all
        // four pages stay alive for the tag lookups.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Read once when the listener is created: true only while the stored preference says
            // the add-contact hint has never been shown.
            private boolean shouldShowHint = !AppPreferences.getInstance().isContactFindDisplayed();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (floatingMenu != null) {
                    // Visible only when resting on contacts or just leaving it in phone mode.
                    // Position 2 with offset 0.1 shows it, while position 1 with offset 0.9 hides
                    // it, because position is always the left page of a swipe.
                    if (position == 2 && positionOffset < 0.2 && !menuReady) {
                        floatingMenu.setVisibility(View.VISIBLE);
                    } else {
                        floatingMenu.setVisibility(View.INVISIBLE);
                        // Once the hint is no longer pending, hiding the menu also collapses it at
                        // once, so it is not left open on other pages.
                        if (!shouldShowHint) {
                            floatingMenu.collapseImmediately();
                        }
                    }
                }
                // Fractional page position: a swipe halfway from page 1 to page 2 gives 1.5.
                float totalOffset = position + positionOffset;
                // True while contacts is partly on screen but not settled, e.g. 1.5 or 2.4, so its
                // search is cleared as the user swipes in or out; exactly 2.0 is left alone.
                if (totalOffset != 2.0 && totalOffset > 1.0 && totalOffset < 3.0) {
                    ContactsFragment chatListFragment = (ContactsFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(2));
                    // Returning here also skips the chat check and the menu update for this
                    // callback.
                    if (chatListFragment == null) return;
                    chatListFragment.clearSearch();
                }

                // Between chats and call history (e.g. 0.3) the chat list is told that the page is
                // switching; exactly 0 is skipped.
                if (totalOffset != 0 && totalOffset < 1.0) {
                    ChatListFragment chatListFragment = (ChatListFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(0));
                    if (chatListFragment == null) return;
                    chatListFragment.onPageSwitched();
                }

                // Tablet mode only; position is the left page, so halfway between pages 1 and 2
                // the menu for page 1 is applied.
                if (toolbarMenu != null) {
                    updateMenuForPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedPage(position);
                // Shows the hint once. The preference is stored and the flag cleared, so neither
                // this listener nor later launches show it again.
                if (shouldShowHint && position == 2 && !menuReady) {
                    if (floatingMenu != null) {
                        showAddContactHint(floatingMenu);
                    }
                    AppPreferences.getInstance().setContactFindDisplayed(true);
                    shouldShowHint = false;
                }
            }
        });

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // Creates one tab per adapter page and keeps the tab and pager selection in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.tabIndicatorColor));

        // In tablet mode the chat and contacts tabs get plain icons. In phone mode they get custom
        // layouts, which are the views tintTab works on.
        TabLayout.Tab chatTab = tabLayout.getTabAt(0);
        if (chatTab != null) {
            if (menuReady) {
                chatTab.setIcon(R.drawable.ic_tab_chats);
            } else {
                chatTab.setCustomView(R.layout.view_tab_chats);
            }
        }
        TabLayout.Tab contactsTab = tabLayout.getTabAt(2);
        if (contactsTab != null) {
            if (menuReady) {
                contactsTab.setIcon(R.drawable.ic_tab_contacts);
            } else {
                contactsTab.setCustomView(R.layout.view_tab_contacts);
            }
        }
        TabLayout.Tab profileTab = tabLayout.getTabAt(3);
        if (profileTab != null) {
            profileTab.setIcon(R.drawable.ic_tab_profile);
        }
        TabLayout.Tab callsHistoryTab = tabLayout.getTabAt(1);
        if (callsHistoryTab != null) {
            callsHistoryTab.setIcon(R.drawable.ic_tab_calls_history);
        }


        // initTabs builds the top bar, which sets toolbarMenu. The adapter checks toolbarMenu when
        // it builds the chat and profile pages.
        if (menuReady) {
            initTabs();
            // A restored page wins; otherwise the chat tab is given the primary tint here, but
            // only when it has a custom view.
            if (selectedPage != -1) {
                viewPager.setCurrentItem(selectedPage);
            } else {
                if (getContext() != null) {
                    int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
                    if (chatTab != null && chatTab.getCustomView() != null) {
                        tintTab(chatTab, colorPrimary);
                    }
                }
            }
        } else {
            // Phone mode gets its own tab listener without tinting; the restored page is still
            // applied.
            setupTabListenerWithoutMenu();
            if (selectedPage != -1) {
                viewPager.setCurrentItem(selectedPage);
            }
        }


        ((MainChatActivity) getActivity()).getOpenPageData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // A page index from the activity moves the pager there and is kept for saving;
                // null returns to the chat page and marks no selection with -1.
                if (integer != null) {
                    selectedPage = integer;
                    viewPager.setCurrentItem(selectedPage);
                } else {
                    selectedPage = -1;
                    viewPager.setCurrentItem(0);
                }
            }
        });
        // Kept for adjustForKeyboard, whose observer is registered in onViewCreated after this
        // view exists.
        mainContent = rootView.findViewById(R.id.main_content);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results that carry extras are read, and only for codes 8 (new group) and 9 (join
        // by QR). The other codes the menu uses (2, 3, 4, 1995) end here with no action.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            switch (requestCode) {
                case 8:
                    String displayName = data.getExtras().getString("INTENT_RESULT_CREATE_MUC_ID");
                    // The returned group id becomes a full address by appending the conference
                    // suffix before it goes to the view model.
                    mainMenuViewModel.setDisplayName(displayName + "@conference.youchat");
                    break;
                case 9:
                    // The join-by-QR result is passed on unchanged.
                    String jid = data.getExtras().getString("extra.open_chat.id");
                    mainMenuViewModel.setDisplayName(jid);
                    break;
            }


        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // Scoped to the activity, so the same view model instance is shared with other fragments
        // of that activity.
        mainMenuViewModel = ViewModelProviders.of(getActivity(), new MainMenuViewModel.MainMenuViewModelFactory()).get(MainMenuViewModel.class);
        // The muted value is used as the keyboard-visible flag: true shrinks the main content,
        // false restores it, and null is ignored.
        mainMenuViewModel.getMuted().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean keyboardVisible) {
                if(keyboardVisible!=null){
                        adjustForKeyboard(keyboardVisible);
                }
            }
        });
    }

    /**
     * When the keyboard is shown and the window is not in adjust-resize mode, switches it to
     * adjust-nothing and shrinks mainContent by the height CounterStore gives for the current
     * orientation. For example, 1200 px of content with a 400 px result becomes 800 px. Under
     * adjust-resize nothing changes, and on hide the height returns to MATCH_PARENT.
     */
    private void adjustForKeyboard(final boolean shown) {
        if (shown && getActivity()!=null) {
            Window window = getActivity().getWindow();
            // Masks softInputMode down to its adjust bits so other flags stored in it do not
            // affect the comparison.
            if ((getActivity().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                // With adjust-nothing the system leaves the window alone, so only the manual
                // height change below applies.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                CounterStore calculator = new CounterStore();
                ViewGroup.LayoutParams layoutParams = mainContent.getLayoutParams();
                layoutParams.height = mainContent.getHeight() - calculator.getHeight(getResources().getConfiguration().orientation);
                mainContent.setLayoutParams(layoutParams);
            }

        } else {
            ViewGroup.LayoutParams layoutParams = mainContent.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mainContent.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds pages by position; FragmentPagerAdapter stores each built page under the tag that
     * getFragmentTag reproduces, which is how the other methods reach them.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {


        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case 0:
                    ChatListFragment chatsFragment = ChatListFragment.newInstance();
                    // A non-null toolbarMenu means tablet mode, where the chat list uses its
                    // tablet layout and hides its own toolbar.
                    if (toolbarMenu != null) {
                        chatsFragment.enableTabletLayout();
                        chatsFragment.setToolbarVisible(false);
                    }
                    result = chatsFragment;
                    break;
                case 1:
                    result = CallHistoryFragment.newInstance();
                    break;
                case 2:
                    ContactsFragment contactsFragment = ContactsFragment.newInstance();
                    // Pushes the stored keyboard state to a contacts page already attached under
                    // tag 2, if any; the instance just created is not attached yet.
                    notifyPageFragment(position);
                    result = contactsFragment;
                    break;
                case 3:
                    // Tablet mode gets the settings page in this slot, phone mode the profile
                    // page; setKeyboardShown checks for both types.
                    if (toolbarMenu != null) {
                        result = new MeSettingsFragment();
                    } else {
                        result = MeFragment.newInstance();
                    }
                    break;

                default:
                    break;
            }
            // Null for any position outside 0–3; getCount keeps the pager inside that range.
            return result;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    private void setSelectedPage(int page) {
        this.selectedPage = page;
    }

    /**
     * Page 0 maps to the chat items, page 2 to the contact items, and every other page hides all
     * items. All cases use toolbarMenu, which the caller has checked for null.
     */
    private void updateMenuForPage(int page) {
        Menu menu;
        MenuType menuType;
        switch (page) {
            case 0:
                menu = toolbarMenu;
                menuType = MenuType.CHATS;
                break;
            case 2:
                menu = toolbarMenu;
                menuType = MenuType.CONTACTS;
                break;
            default:
                menu = toolbarMenu;
                menuType = MenuType.EMPTY;
                break;
        }
        updateMenuVisibility(menu, menuType);
    }

    /**
     * Splits the menu by index: items 0 and 1 belong to chats and every later item to contacts.
     * With six items, CHATS shows 0–1 and hides 2–5, CONTACTS does the opposite, and EMPTY hides
     * all six. Changing the item order in menu_tablet changes which items appear.
     */
    private void updateMenuVisibility(Menu menu, MenuType menuType) {
        switch (menuType) {
            case CHATS:
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if (i < 2) {
                        menuItem.setVisible(true);
                    } else {
                        menuItem.setVisible(false);
                    }
                }
                break;
            case CONTACTS:
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if (i < 2) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;
            case EMPTY:
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    menuItem.setVisible(false);

                }
                break;

        }
    }

    /**
     * Sends keyboardShown to the page stored under the tag for the given position and does nothing
     * when no page is found. The send is posted to the UI thread through a weak reference, so the
     * queued task does not keep the page alive.
     */
    private void notifyPageFragment(int position) {
        FragmentManager fragmentManager = getChildFragmentManager();
        switch (position) {
            case 2:
                ContactsFragment contactsFragment = (ContactsFragment) fragmentManager.findFragmentByTag(getFragmentTag(2));
                if (contactsFragment == null) return;
                WeakReference<ContactsFragment> contactsFragmentWeakReference = new WeakReference<>(contactsFragment);
                Runnable contactsFragmentnotifierRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Fetched again at run time because the page may have been collected after
                        // posting.
                        ContactsFragment contactsFragment = contactsFragmentWeakReference.get();
                        if (contactsFragment == null) return;
                        contactsFragment.setKeyboardShown(keyboardShown);
                    }
                };
                ThreadUtils.runOnUiThread(contactsFragmentnotifierRunnable);
                break;
            case 3:
                MeFragment meFragment = (MeFragment) fragmentManager.findFragmentByTag(getFragmentTag(3));
                if (meFragment == null) return;
                WeakReference<MeFragment> meFragmentWeakReference = new WeakReference<>(meFragment);
                Runnable meFragmentNotifierRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MeFragment meFragment = meFragmentWeakReference.get();
                        if (meFragment == null) return;
                        meFragment.setKeyboardShown(keyboardShown);
                    }
                };
                ThreadUtils.runOnUiThread(meFragmentNotifierRunnable);
                break;
            case 4:
                // Looks up the page stored under tag 3 and passes the keyboard state to
                // setTicketsVisible.
                MeSettingsFragment meSettingsFragment = (MeSettingsFragment) fragmentManager.findFragmentByTag(getFragmentTag(3));
                if (meSettingsFragment == null) return;
                WeakReference<MeSettingsFragment> meSettingsfragmentWeakReference = new WeakReference<>(meSettingsFragment);
                Runnable meSettingsfragmentNotifier = new Runnable() {
                    @Override
                    public void run() {
                        MeSettingsFragment meSettingsFragment = meSettingsfragmentWeakReference.get();
                        if (meSettingsFragment == null) return;
                        meSettingsFragment.setTicketsVisible(keyboardShown);
                    }
                };
                ThreadUtils.runOnUiThread(meSettingsfragmentNotifier);
                break;
        }
    }

    /**
     * Spotlights the first child of the floating menu with a tap-target prompt; tapping the target
     * expands the menu. Also stores in the preference that the hint was shown.
     */
    private void showAddContactHint(FloatingActionsMenu addFab){
        FragmentActivity activity = getActivity();
        com.getkeepsafe.taptargetview.TapTarget viewTarget = com.getkeepsafe.taptargetview.TapTarget.forView(addFab.getChildAt(0),getString(R.string.feature_disc_contact_add));

        viewTarget.targetRadius(30);
        viewTarget.outerCircleAlpha(0.96f);
        viewTarget.tintTarget(true);
        com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, viewTarget, new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
            @Override
            public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView materialTapTargetPrompt) {
                super.onTargetClick(materialTapTargetPrompt);
                addFab.expand();
            }
        });
        AppPreferences.getInstance().setContactFindDisplayed(true);
    }

    // Tag under which the pager adapter stores the fragment of the given page
    public String getFragmentTag(int viewId) {
        // Before onCreateView assigns viewPager there is no pager id to build the tag from.
        if (viewPager == null) return "";
        // For a pager with id 100 and page 2 this gives android:switcher:100:2.
        return "android:switcher:" + viewPager.getId() + ":" + viewId;
    }

    /**
     * Phone-mode tab listener. The base class moves the pager to the tab. Selecting contacts then
     * clears its search, and selecting chats notifies the chat list; a missing contacts page ends
     * the callback.
     */
    private void setupTabListenerWithoutMenu() {
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 2) {
                    ContactsFragment contactsFragment = (ContactsFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(2));
                    if (contactsFragment == null) return;
                    contactsFragment.clearSearch();
                }
                if (tab.getPosition() == 0) {
                    ChatListFragment chatListFragment = (ChatListFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(0));
                    if (chatListFragment == null) return;
                    chatListFragment.onPageSwitched();
                }
            }
        });
    }

    /**
     * Tablet setup: top bar and menu first, then tab colors and the tinting listener. The tab step
     * needs a context and is skipped without one.
     */
    private void initTabs() {
        setupTopBar();
        if (getContext() != null) {
            setupTabs(getContext());
        }
    }


    /**
     * Selected tabs are tinted with the primary text color and unselected ones with the primary
     * color, applied only to tabs that have custom views.
     */
    private void setupTabs(final Context context) {
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int colorUnselected = ContextCompat.getColor(context, R.color.colorPrimary);
                if (tab.getCustomView() != null) {
                    tintTab(tab, colorUnselected);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int colorSelected = ContextCompat.getColor(context, R.color.colorTextPrimary);
                if (tab.getCustomView() != null) {
                    tintTab(tab, colorSelected);
                }
                if (tab.getPosition() == 2) {
                    ContactsFragment contactsFragment = (ContactsFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(2));
                    if (contactsFragment == null) return;
                    // With menuReady the page is reset as in phone mode; otherwise only the soft
                    // keyboard is hidden.
                    if (menuReady) {
                        contactsFragment.clearSearch();
                    } else {
                        if (getActivity() != null) {
                            KeyboardUtils.hideKeyboard(getActivity());
                        }
                    }
                }
                if (tab.getPosition() == 0) {
                    ChatListFragment chatListFragment = (ChatListFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(0));
                    if (chatListFragment == null) return;
                    if (menuReady) {
                        chatListFragment.onPageSwitched();
                    } else {
                        if (getActivity() != null) {
                            KeyboardUtils.hideKeyboard(getActivity());
                        }
                    }
                }
            }
        });
    }

    /**
     * Called from onStart in tablet mode and creates a new loader and subscription on each call;
     * onStop disposes the subscription. Updates are delivered on the main thread, and the request
     * for the current user's key runs on backgroundExecutor.
     */
    private void subscribeProfileUpdates() {
        final String bareJid = AppPreferences.getInstance().getUserKey();
        //noinspection ConstantConditions
        profileStore = VCardLoaderFactory.create();
        profileSubscription = profileStore.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact profile) {
                        // A profile is bound only while isAdded() holds; updates at other times are
                        // dropped.
                        if (isAdded()) {
                            bindProfile(profile);
                        }
                    }
                });
        // Only the request runs off the main thread; its results come back through the
        // subscription above.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                profileStore.request(bareJid);
            }
        });
    }

    /**
     * A null profile is skipped. A missing nickname falls back to the unknown-user string, and a
     * missing avatar file falls back to the placeholder image.
     */
    private void bindProfile(Contact profile) {
        if (profile != null) {
            String nickName = profile.getNickname();
            if (nickName == null && getActivity() != null) {
                nickName = getActivity().getString(R.string.who_unknown);
            }
            if (profileTitle != null) {
                profileTitle.setText(nickName);
            }
            File avatarFile = new File(profile.getAvatarPath());
            if (profileImage != null) {
                if (avatarFile.exists()) {
                    com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(profileImage.getContext())
                            .load(avatarFile)
                            .asBitmap();
                    request.dontAnimate();
                    // The file's modification time goes into the Glide cache key, so a replaced
                    // avatar file is loaded again instead of being served from cache.
                    request.signature(new MediaStoreSignature("jpg", avatarFile.lastModified(), 1));
                    request.into(profileImage);
                } else {
                    profileImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                }
            }
        }
    }


    /**
     * Wires up the tablet top bar. The menu_tablet items are inflated into the top bar's toolbar
     * and become toolbarMenu, and tapping the profile area opens the tablet profile editor with
     * request code 1995.
     */
    private void setupTopBar() {
        LinearLayout topbarProfileLayout = rootView.findViewById(R.id.topbar_profile_layout);
        profileTitle = rootView.findViewById(R.id.topbar_profile_title);
        profileImage = rootView.findViewById(R.id.topbar_profile_image);
        Toolbar toolbar = rootView.findViewById(R.id.topbar_profile_toolbar);
        toolbar.inflateMenu(R.menu.menu_tablet);
        toolbarMenu = toolbar.getMenu();
        if (toolbarMenu != null) {
            setupToolbarMenuItems();
        }
        topbarProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TabletEditProfileActivity.class);
                // Single-top with clear-top reuses an editor already in the task and clears
                // activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1995);
            }
        });
    }

    /**
     * Each item starts an activity for a result. Codes 8 and 9 are the only ones onActivityResult
     * reads, and the search and phone-contacts items both use code 4.
     */
    private void setupToolbarMenuItems() {
        toolbarMenu.findItem(R.id.menu_tablet_item_new_muc).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), MucCreateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 8);
                return true;
            }
        });

        toolbarMenu.findItem(R.id.menu_tablet_item_sms).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getContext(), InviteActivity.class);
                startActivityForResult(i, 2);
                return true;
            }
        });
        toolbarMenu.findItem(R.id.menu_tablet_item_call).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getContext(), MobileContactsActivity.class);
                startActivityForResult(i, 4);
                return true;
            }
        });
        toolbarMenu.findItem(R.id.menu_tablet_item_qr).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getContext(), QRScanMember.class);
                startActivityForResult(i, 3);
                return true;
            }
        });
        toolbarMenu.findItem(R.id.menu_tablet_item_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getContext(), SearchUserActivity.class);
                startActivityForResult(i, 4);
                return true;
            }
        });
        toolbarMenu.findItem(R.id.menu_tablet_item_join_by_qr).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getContext(), ScanMucQRActivity.class);
                startActivityForResult(i, 9);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);

        if (inState != null) {
            // -1 means no page was selected; it must use the same key that onSaveInstanceState() writes.
            selectedPage = inState.getInt("yc:lastSelectedPage", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("yc:lastSelectedPage", selectedPage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Profile updates feed only the tablet top bar, so phone mode never subscribes.
        if (menuReady) {
            subscribeProfileUpdates();
        }
    }

    @Override
    public void onStop() {
        // Disposing here stops updates while the fragment is stopped; the next onStart subscribes
        // again.
        if (profileSubscription != null && !profileSubscription.isDisposed()) {
            profileSubscription.dispose();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) backgroundExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Changes the layout only if called before onCreateView; nothing here sets the flag back to
     * false.
     */
    public void setMenuReady() {
        menuReady = true;
    }

    /**
     * The state is stored before any check, so pages built later still pick it up through
     * notifyPageFragment. Live pages are notified only past the isVisible() check.
     */
    public void setKeyboardShown(boolean keyboardState) {
        this.keyboardShown = keyboardState;
        if (!isVisible()) {
            return;
        }
        // The contacts page is notified only when attached, through a weak reference posted to the
        // UI thread.
        Fragment contactsFragment = (ContactsFragment) getChildFragmentManager().findFragmentByTag(getFragmentTag(2));

            if (contactsFragment!=null) {
                if (contactsFragment.isAdded()) {
                    WeakReference<ContactsFragment> pageNotifierWeakRef = new WeakReference<>((ContactsFragment) contactsFragment);
                    Runnable notifyPageRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ContactsFragment contactsFragment = pageNotifierWeakRef.get();
                            if (contactsFragment == null) return;
                            contactsFragment.setKeyboardShown(keyboardShown);
                        }
                    };
                    ThreadUtils.runOnUiThread(notifyPageRunnable);
                }
            }

        // Page 3 is a MeSettingsFragment in tablet mode and a MeFragment in phone mode, so both
        // types are checked; the settings page receives the state through setTicketsVisible.
        Fragment contactTab1 = getChildFragmentManager().findFragmentByTag(getFragmentTag(3));
        if (contactTab1 == null) return;
        if(contactTab1 instanceof MeSettingsFragment) {
            if (contactTab1.isAdded()) {
                WeakReference<MeSettingsFragment> pageNotifierWeakRef = new WeakReference<>((MeSettingsFragment) contactTab1);
                Runnable notifyPageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MeSettingsFragment meSettingsFragment = pageNotifierWeakRef.get();
                        if (meSettingsFragment == null) return;
                        meSettingsFragment.setTicketsVisible(keyboardShown);
                    }
                };
                ThreadUtils.runOnUiThread(notifyPageRunnable);
            }
        }
        if(contactTab1 instanceof MeFragment) {
            if (contactTab1.isAdded()) {
                WeakReference<MeFragment> pageNotifierWeakRef = new WeakReference<>((MeFragment) contactTab1);
                Runnable notifyPageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MeFragment meFragment = pageNotifierWeakRef.get();
                        if (meFragment == null) return;
                        meFragment.setKeyboardShown(keyboardShown);
                    }
                };
                ThreadUtils.runOnUiThread(notifyPageRunnable);
            }
        }
        }

    /**
     * Tints a tab's icon: the custom view itself when it is an ImageView, else the ImageView it
     * holds (view_tab_chats and view_tab_contacts wrap the icon in a FrameLayout).
     */
    private static void tintTab(TabLayout.Tab tab, int color) {
        View view = tab.getCustomView();
        if (view instanceof android.view.ViewGroup && ((android.view.ViewGroup) view).getChildCount() > 0) {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        if (view instanceof android.widget.ImageView) {
            ((android.widget.ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
