/*
 * Runs the welcome pop-up as a pager with tabs and back, next, close and settings buttons.
 * onCreate fills popupTypes before onCreateView hands that same list to WelcomePagerAdapter. Tab
 * selection decides which buttons are visible. The settings button opens the current brand's
 * autostart or battery settings when the brand supports them. Close records in AppPreferences that
 * the pop-up was shown and finishes the activity with RESULT_OK.
 */
package com.cylevel.youchat.welcomepopup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.priteren.brand.Brand;
import com.priteren.brand.BrandList;
import com.cylevel.youchat.R;
import com.cylevel.youchat.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class WelcomePopUpFragment extends Fragment {
	private final BrandList brandList = new BrandList();
	private ViewPager viewPager;
	private ImageButton backButton;
	private ImageButton nextButton;
	private ImageButton closeButton;
	private Button settingsButton;
	private TabLayout tabLayout;
	private Brand brand = brandList.getCurrentBrand();

	private List<Integer> popupTypes = new ArrayList<>();

	/**
	 * Shows the settings button only when the page's brand check passes: type 0 needs
	 * isAutoStartOpened and type 1 needs isBatteryIntentOpened. Type 2, and types 0 or 1 whose
	 * check fails, end at INVISIBLE. A type outside 0 to 2 returns early and leaves the button
	 * unchanged.
	 */
	private void updateSettingsButton(int page) {
		final int popupType = popupTypes.get(page);

		switch (popupType) {
			case 0:
				if (brand.isAutoStartOpened()) {
					settingsButton.setVisibility(View.VISIBLE);

					return;
				}

				break;
			case 1:
				if (brand.isBatteryIntentOpened()) {
					settingsButton.setVisibility(View.VISIBLE);

					return;
				}

				break;
			case 2: // the case where media access page is shown
				break;
			default:
				return;
		}

		settingsButton.setVisibility(View.INVISIBLE);
	}

	public static WelcomePopUpFragment newInstance() {
		return new WelcomePopUpFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_pop_up, container, false);

		viewPager = rootView.findViewById(R.id.welcome_pop_up_view_pager);
		backButton = rootView.findViewById(R.id.welcome_pop_up_back_button);
		nextButton = rootView.findViewById(R.id.welcome_pop_up_next_button);
		closeButton = rootView.findViewById(R.id.welcome_pop_up_close_button);
		settingsButton = rootView.findViewById(R.id.welcome_pop_up_settings_button);
		tabLayout = rootView.findViewById(R.id.welcome_pop_up_tab_layout);

		tabLayout.setupWithViewPager(viewPager);

		final WelcomePagerAdapter adapter = new WelcomePagerAdapter(getContext(), popupTypes);

		viewPager.setAdapter(adapter);

		// setupWithViewPager creates the tabs from the adapter, so the icons can only be set once
		// the adapter is attached.
		for (int i = 0; i < adapter.getCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);

			if (tab != null) {
				tab.setIcon(R.drawable.welcome_pop_up_tab_selector);
			}
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				final int page = tab.getPosition();

				// With three pages, page 0 hides back and close and shows next, and page 1 shows
				// back and next and hides close. Page 2, the last, shows back and close and hides
				// next. A single page hides back and next and shows close.
				if ((page >= 0) && (page <= adapter.getCount())) {
					if (page != (adapter.getCount() - 1)) {
						if (page == 0) {
							backButton.setVisibility(View.INVISIBLE);

							if (adapter.getCount() == 1) { // if only one slide, show close button
								nextButton.setVisibility(View.INVISIBLE);
								closeButton.setVisibility(View.VISIBLE);
							} else {
								nextButton.setVisibility(View.VISIBLE);
								closeButton.setVisibility(View.INVISIBLE);
							}
						} else if (page < (adapter.getCount() - 1)) {
							backButton.setVisibility(View.VISIBLE);
							nextButton.setVisibility(View.VISIBLE);
							closeButton.setVisibility(View.INVISIBLE);
						}
					} else { // the case where media access page is shown
						if (adapter.getCount() <= 1) {
							backButton.setVisibility(View.INVISIBLE);
						} else {
							backButton.setVisibility(View.VISIBLE);
						}

						nextButton.setVisibility(View.INVISIBLE);
						closeButton.setVisibility(View.VISIBLE);
					}

					updateSettingsButton(page);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moves by one page from the selected tab's position, and returns early at the
				// first page. The next button does the same at the last page.
				final int currentItem = tabLayout.getSelectedTabPosition();  // position

				if (currentItem <= 0) {
					return;
				}

				viewPager.setCurrentItem(currentItem - 1);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int currentItem = tabLayout.getSelectedTabPosition(); // position


				if (currentItem >= (adapter.getCount() - 1)) {
					return;
				}

				viewPager.setCurrentItem(currentItem + 1);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is saved before the activity check, so it is stored even when the
				// fragment is detached.
				AppPreferences.getInstance().setWelcomePopUpDisplayed(true);

				if (getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK);

                    getActivity().finish();
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int currentItem = tabLayout.getSelectedTabPosition(); // position
				final int popupType = popupTypes.get(currentItem);

				// Type 2 has no settings action. The brand checks match updateSettingsButton, so a
				// click opens only a screen the button was shown for.
				if (popupType == 0) {
					if (brand.isAutoStartOpened()) {
						brand.openAutoStartSettings(view.getContext());
					}
				} else if (popupType == 1) {
					if (brand.isBatteryIntentOpened()) {
						brand.openBatterySettings(view.getContext());
					}
				}
			}
		});

		// The listener handles later tab changes; this call sets the settings button for the page
		// shown first.
		updateSettingsButton(viewPager.getCurrentItem());

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		brand.setSelected(true);

		// Clearing first keeps a repeated onCreate from adding duplicate pages. onCreate runs
		// before onCreateView, so the adapter sees all three types.
		popupTypes.clear();

		// pages: autostart manager, battery saver, media access
		popupTypes.add(0);
		popupTypes.add(1);
		popupTypes.add(2);
	}
}
