/*
 * Shows which vendor settings (auto-start, power manager, app lock) apply to the detected brand or
 * to a brand the user picks, and offers buttons that open those settings. onAttach stores the host
 * activity, onCreate marks the current brand selected, and onCreateView inflates the layout,
 * configures brands in initBrands, then binds the current brand. A pick in BrandPickerDialog goes
 * to the host activity's onBrandSelected, which calls selectBrand to rebind. initBrands fills
 * supportedBrands with Brand objects taken from brandList, and both the picker and the app-lock
 * binding read that list.
 */
package com.priteren;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priteren.brand.Brand;
import com.priteren.brand.BrandList;

import java.util.LinkedList;
import java.util.List;

public class KeepAliveActivityFragment extends Fragment {
    private View rootView;
    private final BrandList brandList = new BrandList();
    /**
     * Field initializers run in order, so brandList exists before this call. Setting buttons only
     * appear when the bound brand equals this one.
     */
    private Brand currentBrand = brandList.getCurrentBrand();
    /**
     * initBrands appends to this list on every call and never clears it.
     */
    private List<Brand> supportedBrands = new LinkedList<Brand>();
    private FragmentActivity activityListener;
    private String getBrandDisplayName(Brand brand) {
        // A message resource of 0 or less counts as unset, and the raw brand name is shown
        // instead.
        return brand.getMessageRes() > 0 ? getString(brand.getMessageRes()) : brand.getBrandName();
    }
    private void bindAppLockSetting(Brand brand) {
        // noAppLock is true for the brand named "Other" and for any brand not in supportedBrands
        // (contains uses Brand.equals).
        boolean noAppLock = "Other".equals(brand.getBrandName());
        if (!noAppLock) noAppLock = !supportedBrands.contains(brand);
        TextView appLockTip = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_app_lock);
        // The tip and the vendor text both need a positive description resource, so a supported
        // brand without one shows neither.
        if (noAppLock || (brand.getDescriptionRes() <= 0)) {
            appLockTip.setVisibility(View.GONE);
        } else {
            appLockTip.setVisibility(View.VISIBLE);
            appLockTip.setText(StringResources.keep_alive_setting_app_lock);
        }
        TextView appLockRom = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_app_lock_rom);
        appLockRom.setVisibility(noAppLock ? View.GONE : View.VISIBLE);
        if (noAppLock || (brand.getDescriptionRes() <= 0)) {
            appLockRom.setVisibility(View.GONE);
        } else {
            appLockRom.setVisibility(View.VISIBLE);
            appLockRom.setText(brand.getDescriptionRes());
        }
        TextView defRom = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_other);
        // This is shown exactly when noAppLock holds, so a supported brand with no description
        // resource shows none of the three app-lock texts.
        defRom.setVisibility(noAppLock ? View.VISIBLE : View.GONE);
    }
    private void bindAutoStartSetting(final Brand brand) {
        TextView autoStartTip = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_auto_start);
        autoStartTip.setText(StringResources.keep_alive_setting_auto_start);
        autoStartTip.setVisibility(brand.isAutoStartOpened() ? View.VISIBLE : View.GONE);
        TextView autoStartRom = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_auto_start_rom);
        if (brand.isAutoStartOpened()) {
            // The step index holds a string resource id (initBrands passes StringResources
            // values). When it is not positive, the view keeps whatever text an earlier bind set.
            if (brand.getStepIndex() > 0) autoStartRom.setText(brand.getStepIndex());
        }
        autoStartRom.setVisibility(brand.isAutoStartOpened() ? View.VISIBLE : View.GONE);
        final TextView autoStartSetting = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_auto_start_setting);
        // The button is hidden before the check, so binding a non-current brand hides a button
        // left visible by an earlier bind. The old click listener stays attached to the hidden
        // view.
        autoStartSetting.setVisibility(View.GONE);
        if (currentBrand.equals(brand) && brand.isAutoStartOpened()) {
            autoStartSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The button disables itself when opening the settings returns false.
                    // activityListener is only set when onAttach received an Activity.
                    view.setEnabled(brand.openAutoStartSettings(activityListener));
                }
            });
            autoStartSetting.setVisibility(brand.isAutoStartOpened() ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Every bind step reads rootView, so this may only run after onCreateView has inflated it; the
     * sections are bound in a fixed order: title, auto-start, power manager, app lock.
     */
    private void bindSettings(Brand brand)
    {
        TextView title = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_title);
        title.setVisibility(View.VISIBLE);
        // The display name is passed as the single format argument of the title string.
        title.setText(getString(StringResources.keep_alive_setting_title,
                new Object[] {
                    getBrandDisplayName(brand)
                }));
        bindAutoStartSetting(brand);
        bindPowerManagerSetting(brand);
        bindAppLockSetting(brand);
    }
    /**
     * Mirrors bindAutoStartSetting, keyed on isBatteryIntentOpened, with the title resource as the
     * vendor text.
     */
    private void bindPowerManagerSetting(final Brand brand)
    {
        TextView powerManagerTip = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_power_manager);
        powerManagerTip.setText(StringResources.keep_alive_setting_power_manager);
        powerManagerTip.setVisibility(brand.isBatteryIntentOpened() ? View.VISIBLE : View.GONE);
        TextView powerManagerRom = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_power_manager_rom);
        if (brand.isBatteryIntentOpened()) {
            // When the title resource is not positive, the vendor text keeps what an earlier bind
            // set.
            if (brand.getTitleRes() > 0) powerManagerRom.setText(brand.getTitleRes());
        }
        powerManagerRom.setVisibility(brand.isBatteryIntentOpened() ? View.VISIBLE : View.GONE);
        final TextView powerManagerSetting = (TextView) rootView.findViewById(ViewIds.keep_alive_setting_power_manager_setting);
        powerManagerSetting.setVisibility(View.GONE);
        if (currentBrand.equals(brand) && brand.isBatteryIntentOpened()) {
            powerManagerSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    view.setEnabled(brand.openBatterySettings(activityListener));
                }
            });
            powerManagerSetting.setVisibility(brand.isBatteryIntentOpened() ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Each lookup result is dereferenced at once, so every name must resolve in BrandList or this
     * throws. Some brands get no title or description resource, and "Other" gets only a message
     * resource, which changes which sections bindSettings shows for them.
     */
    private void initBrands()
    {
        Brand brand = brandList.getBrandByName("Huawei");
        brand.setMessageRes(StringResources.keep_alive_setting_title_emui);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_emui);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_emui);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_emui);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Le");
        brand.setMessageRes(StringResources.keep_alive_setting_title_eui);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_eui);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Meizu");
        brand.setMessageRes(StringResources.keep_alive_setting_title_flyme);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_flyme);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_flyme);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Xiaomi");
        brand.setMessageRes(StringResources.keep_alive_setting_title_miui);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_miui);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_miui);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_miui);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Oppo");
        brand.setMessageRes(StringResources.keep_alive_setting_title_oppo_color_os);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_color_os);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_color_os);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_color_os);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Samsung");
        brand.setMessageRes(StringResources.keep_alive_setting_title_samsung);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_samsung);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_samsung);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_samsung);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Smartisan");
        brand.setMessageRes(StringResources.keep_alive_setting_title_smartisan_os);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_smartisan_os);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_smartisan_os);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_smartisan_os);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Vivo");
        brand.setMessageRes(StringResources.keep_alive_setting_title_vivo_funtouch_os);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_funtouch_os);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_funtouch_os);
        brand.setDescriptionRes(StringResources.keep_alive_setting_app_lock_funtouch_os);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Asus");
        brand.setMessageRes(StringResources.keep_alive_setting_title_asus_os);
        brand.setTitleRes(StringResources.keep_alive_setting_power_manager_asus);
        brand.setStepIndex(StringResources.keep_alive_setting_auto_start_asus_os);
        supportedBrands.add(brand);
        brand = brandList.getBrandByName("Other");
        brand.setMessageRes(StringResources.keep_alive_setting_title_other);
        supportedBrands.add(brand);
        TextView current = (TextView) rootView.findViewById(ViewIds.keep_alive_current_phone);
        String currentName = currentBrand.getManufacturer();
        // Upper-cases only the first character, e.g. "abc" becomes "Abc". An empty manufacturer
        // makes substring(0, 1) throw.
        String capitalizedCurrentName = currentName.substring(0, 1).toUpperCase() + currentName.substring(1);
        current.setText(capitalizedCurrentName);
        rootView.findViewById(ViewIds.keep_alive_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made per click. Passing activityListener as the context makes
                // the host activity the dialog's listener, since onAttach requires it to implement
                // OnBrandChangedListener.
                BrandPickerDialog brandPickerDialog = new BrandPickerDialog();
                brandPickerDialog.show(activityListener, supportedBrands);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(LayoutResources.fragment_activity_keep_alive, container, false);
        initBrands();
        bindSettings(currentBrand);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is stored. It must be a FragmentActivity and implement OnBrandChangedListener, or
        // attach throws ClassCastException.
        if (context instanceof Activity) {
            activityListener = (FragmentActivity) context;
            if (!(activityListener instanceof OnBrandChangedListener)) {
                throw new ClassCastException(activityListener.toString()
                        + " must implement OnBrangChangedListener");
            }
        }
    }
    public void selectBrand(Brand brand)
    {
        // A null pick is ignored; otherwise the brand is marked, recorded in brandList and
        // rebound.
        if (brand == null) return;
        brand.setSelected(true);
        brandList.setSelectedBrand(brand);
        // currentBrand is not changed here, so a brand other than the device's own shows its texts
        // but no setting buttons.
        bindSettings(brand);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the device's brand selected so the picker shows its arrow and scrolls to it on
        // first open.
        currentBrand.setSelected(true);
    }
    /**
     * Implemented by the host activity; onAttach enforces this for Activity hosts, and the picker
     * dialog calls it.
     */
    public interface OnBrandChangedListener {
        public void onBrandSelected(Brand brand);
    }
}
