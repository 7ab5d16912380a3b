/*
 * Maps seven layout resources to their generated binding classes, and binding tags back to layout
 * ids. getDataBinder translates a layout resource id through INTERNAL_LAYOUT_ID_LOOKUP into a
 * small local code, checks the root view's tag against the expected "layout/..._0" string and
 * constructs the matching binding. getLayoutId works the other way through InnerLayoutIdLookup,
 * and collectDependencies adds the base-adapters library mapper. The two tables and the switch
 * cases must list the same layouts and the same tags.
 */
package com.cylevel.youchat;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.cylevel.youchat.binding.CallHistoryListBinding;
import com.cylevel.youchat.binding.ChatItemBinding;
import com.cylevel.youchat.binding.ContactItemBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is left
     * to mean "not one of these layouts".
     */
    private static final int LAYOUT_ACTIVITYGROUPPARTICIPANTLISTITEM = 1;

    private static final int LAYOUT_FRAGMENTCALL = 2;

    private static final int LAYOUT_FRAGMENTCALLDETAILS = 3;

    private static final int LAYOUT_FRAGMENTCALLDETAILSLISTITEM = 4;

    private static final int LAYOUT_FRAGMENTCALLHISTORYCALLERCARDITEM = 5;

    private static final int LAYOUT_FRAGMENTCALLHISTORYLIST = 6;

    private static final int LAYOUT_ITEMFORWARDGROUPCHAT = 7;

    /**
     * Keyed by R.layout id and valued by the local codes above, sized for its seven entries.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_participant_list_item, LAYOUT_ACTIVITYGROUPPARTICIPANTLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call, LAYOUT_FRAGMENTCALL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call_details, LAYOUT_FRAGMENTCALLDETAILS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call_details_list_item, LAYOUT_FRAGMENTCALLDETAILSLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call_history_caller_card_item, LAYOUT_FRAGMENTCALLHISTORYCALLERCARDITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_call_history_list, LAYOUT_FRAGMENTCALLHISTORYLIST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_forward_group_chat, LAYOUT_ITEMFORWARDGROUPCHAT);
    }

    /**
     * Returns null for a layout id that is not in the table. For a known id it throws if the view
     * has no tag or has a tag other than the expected one.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For example, R.layout.fragment_call gives 2 and leads to the LAYOUT_FRAGMENTCALL case,
        // while an unknown id gives 0 and goes straight to the null return.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag decides whether the view matches the layout, and a missing tag is treated as
            // an error rather than as a mismatch.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case LAYOUT_ACTIVITYGROUPPARTICIPANTLISTITEM: {
                    // The "_0" suffix must match the keys in InnerLayoutIdLookup. A known layout
                    // whose view carries a different tag throws here instead of returning null.
                    if ("layout/activity_group_participant_list_item_0".equals(tag)) {
                        return new com.cylevel.youchat.binding.ActivityGroupParticipantListItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_group_participant_list_item is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCALL: {
                    if ("layout/fragment_call_0".equals(tag)) {
                        return new com.cylevel.youchat.binding.CallScreenBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_call is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCALLDETAILS: {
                    if ("layout/fragment_call_details_0".equals(tag)) {
                        return new com.cylevel.youchat.binding.CallDetailBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_call_details is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCALLDETAILSLISTITEM: {
                    if ("layout/fragment_call_details_list_item_0".equals(tag)) {
                        return new com.cylevel.youchat.binding.CallItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_call_details_list_item is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCALLHISTORYCALLERCARDITEM: {
                    if ("layout/fragment_call_history_caller_card_item_0".equals(tag)) {
                        return new ContactItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_call_history_caller_card_item is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCALLHISTORYLIST: {
                    if ("layout/fragment_call_history_list_0".equals(tag)) {
                        return new CallHistoryListBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_call_history_list is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMFORWARDGROUPCHAT: {
                    if ("layout/item_forward_group_chat_0".equals(tag)) {
                        return new ChatItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_forward_group_chat is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    /**
     * Variant for a layout whose root spans several views. A null or empty array returns null, and
     * only the first view's tag is checked.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // No case is listed here, so a known layout with a tagged first view still falls
            // through to the null return.
            switch(localizedLayoutId) {
            }
        }
        return null;
    }

    /**
     * Reverse lookup from a tag to its R.layout id. A null or unknown tag gives 0, the same "not
     * found" value used above.
     */
    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    /**
     * Returns a one-element list that holds the base-adapters mapper, so data binding can also
     * consult that library's mappings.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * A nested holder, so the map is built on the first getLayoutId call rather than when the
     * outer class loads, following Java class initialization rules.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

        static {
            sKeys.put("layout/activity_group_participant_list_item_0", R.layout.activity_group_participant_list_item);
            sKeys.put("layout/fragment_call_0", R.layout.fragment_call);
            sKeys.put("layout/fragment_call_details_0", R.layout.fragment_call_details);
            sKeys.put("layout/fragment_call_details_list_item_0", R.layout.fragment_call_details_list_item);
            sKeys.put("layout/fragment_call_history_caller_card_item_0", R.layout.fragment_call_history_caller_card_item);
            sKeys.put("layout/fragment_call_history_list_0", R.layout.fragment_call_history_list);
            sKeys.put("layout/item_forward_group_chat_0", R.layout.item_forward_group_chat);
        }
    }
}
