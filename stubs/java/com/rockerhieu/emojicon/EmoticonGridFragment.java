/*
 * Stand-in for the sticker page of the emojicon library variant the app was built against, which
 * Maven Central doesn't serve: one collection of stickers ("emoticons"), shown in the
 * EmojiconsFragment with their stored images, or their names until the image is on this device. A
 * tap goes to the first OnEmoticonClickedListener among the fragments holding this one and their
 * activity.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import java.util.Arrays;

public class EmoticonGridFragment extends Fragment {

    private static final String ARG_COLLECTION = "collection";

    public interface OnEmoticonClickedListener {
        void onEmoticonClicked(Emoticon emoticon);
    }

    static EmoticonGridFragment newInstance(int collection) {
        EmoticonGridFragment fragment = new EmoticonGridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLLECTION, collection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Emoticon[] emoticons = new Emoticon[0];
        // Outside an EmojiconsFragment the page gets no collection and shows an empty grid; an
        // out-of-range collection index also gives an empty one.
        if (getParentFragment() instanceof EmojiconsFragment) {
            emoticons = ((EmojiconsFragment) getParentFragment()).emoticonsOf(getArguments().getInt(ARG_COLLECTION));
        }
        final Emoticon[] shown = emoticons;
        GridView grid = EmojiconsFragment.newGrid(getContext());
        grid.setAdapter(new ArrayAdapter<Emoticon>(getContext(), 0, Arrays.asList(shown)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Emoticon emoticon = getItem(position);
                // A reused cell keeps the image-then-name child order that newCell() gives it.
                // Each bind clears whichever child it doesn't fill, so a recycled cell never shows
                // a stale image or name.
                FrameLayout cell = convertView instanceof FrameLayout ? (FrameLayout) convertView : newCell();
                ImageView image = (ImageView) cell.getChildAt(0);
                TextView name = (TextView) cell.getChildAt(1);
                if (TextUtils.isEmpty(emoticon.getPath())) {
                    image.setImageDrawable(null);
                    name.setText(emoticon.getName());
                } else {
                    name.setText(null);
                    Glide.with(EmoticonGridFragment.this).load(emoticon.getPath()).into(image);
                }
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnEmoticonClickedListener listener = EmojiconsFragment.findListener(
                        EmoticonGridFragment.this, OnEmoticonClickedListener.class);
                if (listener != null) {
                    listener.onEmoticonClicked(shown[position]);
                }
            }
        });
        return grid;
    }

    private FrameLayout newCell() {
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        FrameLayout cell = new FrameLayout(getContext());
        cell.setLayoutParams(new GridView.LayoutParams(size, size));
        cell.addView(new ImageView(getContext()), new FrameLayout.LayoutParams(size, size));
        TextView name = new TextView(getContext());
        name.setGravity(Gravity.CENTER);
        cell.addView(name, new FrameLayout.LayoutParams(size, size));
        return cell;
    }
}
