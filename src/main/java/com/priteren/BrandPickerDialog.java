/*
 * Shows a bottom-anchored, non-cancelable list dialog of brands, marks selected ones with an
 * arrow, and hands the tapped brand to the host context when that context implements
 * OnBrandChangedListener. show stores the context and list in fields that the anonymous adapter
 * reads later, so calling show again on the same instance changes what an earlier adapter reports.
 * The listener field is only set when the context qualifies; otherwise it keeps its earlier value,
 * which starts as null. After the dialog is shown, the list is scrolled to the first selected
 * brand by a posted runnable.
 */
package com.priteren;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteren.brand.Brand;

import java.util.List;

class BrandPickerDialog {
    private KeepAliveActivityFragment.OnBrandChangedListener listener = null;
    private Context context = null;
    private List<com.priteren.brand.Brand> brands;
    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Posting delays the scroll until after the current message, by which point the dialog
     * has been shown.
     */
    private void scrollToPosition(final ListView listView, final int position)
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(position);
            }
        });
    }
    void show(Context context, List<com.priteren.brand.Brand> brandList)
    {
        this.context = context;
        this.brands = brandList;
        // Without a qualifying context, a tap on a row only dismisses the dialog.
        if (context instanceof KeepAliveActivityFragment.OnBrandChangedListener) {
            listener = (KeepAliveActivityFragment.OnBrandChangedListener) context;
        }
        final Dialog builder = new Dialog(context);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title
        // With cancel disabled, the back key and outside touches do nothing, so the cancel text
        // and a row tap are the only ways to close it.
        builder.setCancelable(false);
        builder.setContentView(LayoutResources.fragment_change_system);
        Window window = builder.getWindow();
        if (window != null) {
            window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,  android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM); // full width, bottom
        }
        // The dialog layout must contain both ids, or the cast result is null and the next call
        // throws.
        TextView cancel = (TextView) builder.findViewById(ViewIds.keep_alive_fragment_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });
        final ListView listView = (ListView) builder.findViewById(ViewIds.keep_alive_fragment_list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return brands.size();
            }
            @Override
            public Object getItem(int i) {
                // Linear walk, so each call costs up to n steps on a linked list; an index past
                // the end, such as 3 on a 3-item list, returns null.
                int position = 0;
                for (com.priteren.brand.Brand brand : brands) {
                    if (position == i) return brand;
                    else position++;
                }
                return null;
            }
            @Override
            public long getItemId(int i) {
                return i;
            }
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                if (null == convertView) {
                    convertView = LayoutInflater.from(context).inflate(LayoutResources.item_keep_alive, viewGroup, false);
                }
                com.priteren.brand.Brand brand = (com.priteren.brand.Brand) this.getItem(i);
                if (brand != null) {
                    View arrowView = convertView.findViewById(ViewIds.item_keep_alive_arrow);
                    // INVISIBLE keeps the arrow's space, so unselected names stay aligned with
                    // selected ones.
                    arrowView.setVisibility(brand.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    TextView tvName = (TextView) convertView.findViewById(ViewIds.item_keep_alive_tv);
                    // getMessageRes must be a valid string resource id here, or getString throws.
                    tvName.setText(context.getResources().getString(brand.getMessageRes()));
                }

                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != listener) {
                    // This calls the adapter's own getItem above, so the cast to Brand holds for
                    // any in-range row.
                    Object adapter = parent.getAdapter().getItem(position);
                    listener.onBrandSelected((com.priteren.brand.Brand) adapter);
                }
                builder.dismiss();
            }
        });
        builder.show();
        // scroll to selected
        int selectedPosition = 0;
        for (Brand brand : brandList) {
            if (brand.isSelected()) break;
            else selectedPosition++;
        }
        scrollToPosition(listView, selectedPosition);
    }
}
