/*
 * Builds the photo filters for an image editor. There is a list of 18 tone-curve filters loaded
 * from raw resources with display names. There are also five adjustment filters (brightness,
 * contrast, exposure, hue, saturation) shared by two filter groups, a plain list and a list of
 * FilterAdapter wrappers. The constructor's order matters: the context and both lists exist before
 * any tone-curve filter is loaded.
 */
package com.cylevel.youchat.util;

import android.content.Context;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.filter.FilterAdapter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public final class FilterManager {

    /**
     * Used by addLutFilter to open the raw curve files, so it is set before those calls.
     */
    Context context;
    private GPUImageFilterGroup previewGroup;

	public FilterManager(Context context){
        this.context=context;

        filters = new ArrayList<GPUImageFilter>();
        filterNames=new ArrayList<String>();

        // "Initial" has no filter, so names are shifted by one: filters.get(i) is named
        // filterNames.get(i + 1), and 18 filters give 19 names.
        filterNames.add("Initial");

        filterGroup=new GPUImageFilterGroup();
        filterList = new ArrayList<GPUImageFilter>();

        previewGroup = new GPUImageFilterGroup();

        // Each call appends one filter and its name, so call order fixes list positions;
        // "claredon" is filters index 0 and names index 1.
        addLutFilter(R.raw.claredon,"claredon");
        addLutFilter(R.raw.claredongod,"peace");
        addLutFilter(R.raw.xpro,"vanil");
        addLutFilter(R.raw.year,"warmness");
        addLutFilter(R.raw.kelvin,"evening");
        addLutFilter(R.raw.lofi,"lofi");
        addLutFilter(R.raw.mayfair,"myfair");
        addLutFilter(R.raw.inverse_amaro,"amore");
        addLutFilter(R.raw.hudson,"childhood");
        addLutFilter(R.raw.inverse_rise,"sunset");
        addLutFilter(R.raw.valencia,"milano");
        addLutFilter(R.raw.siera,"aerial");
        addLutFilter(R.raw.wallden,"higher");
        addLutFilter(R.raw.brannan,"mist");
        addLutFilter(R.raw.earlybird,"flight");
        addLutFilter(R.raw.sutro,"East");
        addLutFilter(R.raw.incwell,"waterfall");
        addLutFilter(R.raw.nashville,"sky");

        // The starting values are brightness 0, contrast 1, exposure 1, hue 0 and saturation 0.
        jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter brightnessFilter=new jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter(0.0f);
        jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter contrastFilter=new jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter(1.0f);
        jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter exposureFilter=new jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter(1.0f);
        jp.co.cyberagent.android.gpuimage.GPUImageHueFilter hueFilter=new jp.co.cyberagent.android.gpuimage.GPUImageHueFilter(0.0f);
        jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter saturationFilter=new jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter(0.0f);


        // The same five filter objects go into filterGroup, filterList, filterItems and
        // previewGroup, so a parameter change on one object shows in all four.
        filterGroup.addFilter(brightnessFilter);
        filterGroup.addFilter(contrastFilter);
        filterGroup.addFilter(exposureFilter);
        filterGroup.addFilter(hueFilter);
        filterGroup.addFilter(saturationFilter);

        filterList.add(brightnessFilter);
        filterList.add(contrastFilter);
        filterList.add(exposureFilter);
        filterList.add(hueFilter);
        filterList.add(saturationFilter);

        FilterAdapter brightness = new FilterAdapter(brightnessFilter);
        FilterAdapter contrast = new FilterAdapter(contrastFilter);
        FilterAdapter exposure = new FilterAdapter(exposureFilter);
        FilterAdapter hue = new FilterAdapter(hueFilter);
        FilterAdapter saturation = new FilterAdapter(saturationFilter);

        filterItems=new ArrayList<FilterAdapter>();
        filterItems.add(brightness);
        filterItems.add(contrast);
        filterItems.add(exposure);
        filterItems.add(hue);
        filterItems.add(saturation);


        previewGroup.addFilter(brightnessFilter);
        previewGroup.addFilter(contrastFilter);
        previewGroup.addFilter(exposureFilter);
        previewGroup.addFilter(hueFilter);
        previewGroup.addFilter(saturationFilter);

        // Five icon ids, the same count as filterItems.
        iconResIds= new ArrayList<Integer>();
        iconResIds.add(R.drawable.ic_brightness_5_black_24dp);
        iconResIds.add(R.drawable.ic_brightness_6_black_24dp);
        iconResIds.add(R.drawable.ic_tonality_black_24dp);
        iconResIds.add(R.drawable.ic_exposure_black_24dp);
        iconResIds.add(R.drawable.ic_filter_b_and_w_black_24dp);

    }

    ArrayList<Integer> iconResIds;
    GPUImageFilterGroup filterGroup;
    ArrayList<FilterAdapter> filterItems;
    ArrayList<GPUImageFilter> filterList;


    ArrayList<String> filterNames;

    ArrayList<GPUImageFilter> filters;


    /**
     * Returns the live list, not a copy, so changes by callers are visible here.
     */
    public ArrayList<String> getFilterNames() {
        return filterNames;
    }

    /**
     * Creates a GPUImageToneCurveFilter from the raw resource's curve file rather than an image
     * lookup table.
     */
    void addLutFilter(int resId,String name){
        jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter lookupFilter = new jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter();
        lookupFilter.setFromCurveFileInputStream(context.getResources().openRawResource(resId));
        filters.add(lookupFilter);
        filterNames.add(name);
    }

    /**
     * Returns the live list; its index i matches filterNames index i + 1.
     */
    public ArrayList<GPUImageFilter> getFilters() {
        return filters;
    }
}
