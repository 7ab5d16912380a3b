/*
 * Builds the welcome pop-up pages for a ViewPager, one page per entry of popupTypes. Type 1 shows
 * the battery saver page, type 2 the media access page, and 0 or any other value the autostart
 * page. The list is shared with the caller, so getCount follows its current size.
 */
package com.cylevel.youchat.welcomepopup;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;

import java.util.List;

public class WelcomePagerAdapter extends PagerAdapter {
	private Context context;
	/**
	 * These fields point at the views of the page instantiated most recently. The show methods
	 * write into them, so those methods only work right after instantiateItem looks the views up.
	 */
	private ImageView image;
	private TextView headline;
	private TextView body;
	private List<Integer> popupTypes;

	WelcomePagerAdapter(Context context,
	                    List<Integer> popupTypes) {
		this.context = context;
		this.popupTypes = popupTypes;
	}


	private void showAutostartPage() {
		image.setImageResource(R.drawable.welcome_pop_up_autostart_img);
		headline.setText(R.string.welcome_pop_up_auto_start_manager);
		body.setText(R.string.welcome_pop_up_auto_start_message);
	}

	private void showBatterySaverPage() {
		image.setImageResource(R.drawable.welcome_pop_up_battery_img);
		headline.setText(R.string.welcome_pop_up_battery_saver);
		body.setText(R.string.welcome_pop_up_battery_saver_message);
	}

	private void showMediaAccessPage() {
		image.setImageResource(R.drawable.welcome_pop_up_media_access_img);
		headline.setText(R.string.welcome_pop_up_media_access);
		body.setText(R.string.welcome_pop_up_media_access_message);
	}

	@Override
	public int getCount() {
		return popupTypes.size();
	}

	/**
	 * instantiateItem returns the page view itself as its key, so an identity check is enough
	 * here.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_welcome_pop_up, container, false);

		image = view.findViewById(R.id.pop_up_manager_image);
		headline = view.findViewById(R.id.pop_up_manager_headline);
		body = view.findViewById(R.id.pop_up_manager_text);

		// Example: with types [0, 1, 2], position 1 reads type 1, and the page gets the battery
		// saver image and texts.
		final int popupType = popupTypes.get(position);

		switch (popupType) {
			case 0:
			default:
				showAutostartPage();

				break;
			case 1:
				showBatterySaverPage();

				break;
			case 2: // the case where media access page is shown
				showMediaAccessPage();

				break;
		}

		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int i, Object object) {
		viewGroup.removeView((View) object);
	}
}
