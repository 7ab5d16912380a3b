/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconGridFragment (emojicon; the app was built against a
 * variant of the library that Maven Central doesn't serve): one page of emoji, shown in the
 * EmojiconsFragment. A tap types nothing itself; it goes to the first OnEmojiconClickedListener
 * among the fragments holding this one and their activity.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.List;

public class EmojiconGridFragment extends Fragment {

    private static final String ARG_CATEGORY = "category";

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    static EmojiconGridFragment newInstance(int category) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is built from the code point ranges in EmojiconsFragment, keeping only those
        // Character.isDefined accepts, so its contents follow the runtime's Unicode data rather
        // than the fixed emoji tables of the emojicon library.
        final List<Emojicon> emojicons = EmojiconsFragment.emojiconsOf(getArguments().getInt(ARG_CATEGORY));
        GridView grid = EmojiconsFragment.newGrid(getContext());
        grid.setAdapter(new ArrayAdapter<Emojicon>(getContext(), 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnEmojiconClickedListener listener = EmojiconsFragment.findListener(
                        EmojiconGridFragment.this, OnEmojiconClickedListener.class);
                if (listener != null) {
                    listener.onEmojiconClicked(emojicons.get(position));
                }
            }
        });
        return grid;
    }
}
