/*
 * Third page of the join pager: inflates item_step_club_join_c with attachToRoot false, so the
 * pager attaches the view itself.
 */
package com.cylevel.youchat.stepclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;

public class StepClubJoinCFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_step_club_join_c, container, false);
    }

}
