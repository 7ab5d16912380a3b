/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconsFragment (emojicon; the app was built against a
 * variant of the library that Maven Central doesn't serve, one that also shows the app's sticker
 * collections). The emoji panel: a row of tabs, one per emoji category and one per sticker
 * collection, then the sticker store, my stickers and backspace keys; below it the page of the
 * selected tab. It remembers the selected tab (0 emoji, 1 stickers), emoji category and sticker
 * collection, so the host can save and restore them. The emoji come from the Unicode blocks of
 * each category.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmojiconsFragment extends Fragment {

    private static final int TAB_EMOJI = 0;
    private static final int TAB_STICKERS = 1;

    /** The code point ranges of each emoji category: people, nature, objects, places, symbols. */
    private static final int[][][] CATEGORIES = {
            {{0x1F600, 0x1F64F}},
            {{0x1F330, 0x1F344}, {0x1F400, 0x1F43E}},
            {{0x1F380, 0x1F393}, {0x1F4A0, 0x1F4FC}},
            {{0x1F3E0, 0x1F3F0}, {0x1F680, 0x1F6C5}},
            {{0x2600, 0x26FF}, {0x2700, 0x27BF}}};

    /** The id of the view the pages go in; the panel's views are made in code. */
    private static final int PAGE_CONTAINER_ID = 0x00ec0001;

    private final Map<String, Emoticon[]> stickers = new LinkedHashMap<>();
    private int selectedTab = TAB_EMOJI;
    private int emoticonCollection;
    private int stickersCollection;
    private LinearLayout tabs;

    /**
     * The panel's keys: the "+" key opens the sticker store, the sticker key the user's own
     * sticker collections, and backspace deletes.
     */
    public interface OnEmojiconBackspaceClickedListener {
        void onAddStickersClicked(View v);

        void onEmojiconBackspaceClicked(View v);

        void onMyStickersClicked(View v);
    }

    /**
     * A panel showing the given sticker collections, each keyed by a one-entry map of its code to
     * its title. Emoji are always drawn by the system here.
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault, Map<Map<String, String>, Emoticon[]> stickers) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        fragment.putStickers(stickers);
        return fragment;
    }

    /**
     * Types the emoji into the field, in place of its selection.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = Math.max(0, editText.getSelectionStart());
        int end = Math.max(0, editText.getSelectionEnd());
        Editable text = editText.getText();
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /**
     * Deletes what the backspace key deletes in the field.
     */
    public static void backspace(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    public void setStickers(Map<Map<String, String>, Emoticon[]> stickers) {
        putStickers(stickers);
        refresh();
    }

    public void setStickers(Map<Map<String, String>, Emoticon[]> stickers, int stickersCollection) {
        putStickers(stickers);
        this.stickersCollection = stickersCollection;
        refresh();
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        refresh();
    }

    /** The selected emoji category. */
    public int getEmoticonCollection() {
        return emoticonCollection;
    }

    public void setEmoticonCollection(int emoticonCollection) {
        this.emoticonCollection = emoticonCollection;
        refresh();
    }

    /** The selected sticker collection. */
    public int getStickersCollection() {
        return stickersCollection;
    }

    public void setStickersCollection(int stickersCollection) {
        this.stickersCollection = stickersCollection;
        refresh();
    }

    /**
     * Collections are shown in the order of their titles.
     */
    private void putStickers(Map<Map<String, String>, Emoticon[]> collections) {
        stickers.clear();
        if (collections == null) {
            return;
        }
        List<Map.Entry<Map<String, String>, Emoticon[]>> entries = new ArrayList<>(collections.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Map<String, String>, Emoticon[]>>() {
            @Override
            public int compare(Map.Entry<Map<String, String>, Emoticon[]> a, Map.Entry<Map<String, String>, Emoticon[]> b) {
                return String.valueOf(titleOf(a.getKey())).compareTo(String.valueOf(titleOf(b.getKey())));
            }
        });
        for (Map.Entry<Map<String, String>, Emoticon[]> entry : entries) {
            stickers.put(titleOf(entry.getKey()), entry.getValue());
        }
    }

    private static String titleOf(Map<String, String> key) {
        return key == null || key.isEmpty() ? "" : String.valueOf(key.values().iterator().next());
    }

    Emoticon[] emoticonsOf(int collection) {
        if (collection < 0 || collection >= stickers.size()) {
            return new Emoticon[0];
        }
        return new ArrayList<>(stickers.values()).get(collection);
    }

    static List<Emojicon> emojiconsOf(int category) {
        List<Emojicon> emojicons = new ArrayList<>();
        if (category < 0 || category >= CATEGORIES.length) {
            return emojicons;
        }
        for (int[] range : CATEGORIES[category]) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                if (Character.isDefined(codePoint)) {
                    emojicons.add(Emojicon.fromCodePoint(codePoint));
                }
            }
        }
        return emojicons;
    }

    static GridView newGrid(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        return grid;
    }

    /**
     * The first of the fragments holding this one, then their activity, that implements the type.
     */
    static <T> T findListener(Fragment fragment, Class<T> type) {
        for (Fragment f = fragment.getParentFragment(); f != null; f = f.getParentFragment()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return type.isInstance(fragment.getActivity()) ? type.cast(fragment.getActivity()) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        tabs = new LinearLayout(context);
        scroll.addView(tabs);
        bar.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button addStickers = new Button(context);
        addStickers.setText("+");
        addStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceClickedListener listener = findListener(
                        EmojiconsFragment.this, OnEmojiconBackspaceClickedListener.class);
                if (listener != null) {
                    listener.onAddStickersClicked(v);
                }
            }
        });
        bar.addView(addStickers);
        Button myStickers = new Button(context);
        myStickers.setText("\u2605");
        myStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceClickedListener listener = findListener(
                        EmojiconsFragment.this, OnEmojiconBackspaceClickedListener.class);
                if (listener != null) {
                    listener.onMyStickersClicked(v);
                }
            }
        });
        bar.addView(myStickers);
        Button backspace = new Button(context);
        backspace.setText("\u232b");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceClickedListener listener = findListener(
                        EmojiconsFragment.this, OnEmojiconBackspaceClickedListener.class);
                if (listener != null) {
                    listener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        bar.addView(backspace);
        panel.addView(bar);
        FrameLayout pages = new FrameLayout(context);
        pages.setId(PAGE_CONTAINER_ID);
        panel.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onDestroyView() {
        tabs = null;
        super.onDestroyView();
    }

    /** Redraws the tabs and shows the selected page; before the view exists it waits for it. */
    private void refresh() {
        if (tabs == null || !isAdded()) {
            return;
        }
        // Until the sticker collections arrive, the emoji page stands in for a sticker tab.
        int shownTab = stickers.isEmpty() ? TAB_EMOJI : selectedTab;
        tabs.removeAllViews();
        for (int category = 0; category < CATEGORIES.length; category++) {
            addTab(emojiconsOf(category).get(0).getEmoji(), TAB_EMOJI, category,
                    shownTab == TAB_EMOJI && category == emoticonCollection);
        }
        int collection = 0;
        for (String title : stickers.keySet()) {
            addTab(title, TAB_STICKERS, collection, shownTab == TAB_STICKERS && collection == stickersCollection);
            collection++;
        }
        Fragment page = shownTab == TAB_STICKERS
                ? EmoticonGridFragment.newInstance(stickersCollection)
                : EmojiconGridFragment.newInstance(emoticonCollection);
        getChildFragmentManager().beginTransaction().replace(PAGE_CONTAINER_ID, page).commitAllowingStateLoss();
    }

    private void addTab(String label, final int tab, final int index, boolean selected) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = tab;
                if (tab == TAB_STICKERS) {
                    stickersCollection = index;
                } else {
                    emoticonCollection = index;
                }
                refresh();
            }
        });
        tabs.addView(button);
    }
}
