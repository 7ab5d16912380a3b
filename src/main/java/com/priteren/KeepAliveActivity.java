/*
 * Hosts the keep-alive settings fragment and relays a brand picked in the dialog to it through
 * selectBrand. If no fragment is found under the container id, the pick is ignored.
 */
package com.priteren;

import android.os.Bundle;

import com.priteren.brand.Brand;

public class KeepAliveActivity extends android.support.v7.app.AppCompatActivity implements KeepAliveActivityFragment.OnBrandChangedListener {
    @Override
    public void onBrandSelected(Brand brand) {
        KeepAliveActivityFragment fragment = (KeepAliveActivityFragment)
                getSupportFragmentManager().findFragmentById(ViewIds.keep_alive_activity_fragment);
        if (fragment != null) {
            fragment.selectBrand(brand);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_keep_alive);
        this.setTitle(StringResources.keep_alive_permission);
    }


}
