/*
 * Picks a BaseFilterAdapter subclass by the runtime type of a GPUImage filter and calls bind on
 * it. Six filter types are tested in order with instanceof. Any other filter type, or null, gets
 * no adapter, and the constructor keeps no reference to the adapter it builds.
 */
package com.cylevel.youchat.util.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class FilterAdapter {

    public FilterAdapter(jp.co.cyberagent.android.gpuimage.GPUImageFilter filter) {
        BaseFilterAdapter filterAdapter = null;
        // The first matching instanceof wins. null fails every test, so a null filter leaves
        // filterAdapter null and bind is never called.
        if (filter instanceof GPUImageSaturationFilter) {
            filterAdapter = new SourceAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter) {
            filterAdapter = new ImageAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter) {
            filterAdapter = new MaskAdapter();
        } else if (filter instanceof GPUImageExposureFilter) {
            filterAdapter = new BlendAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.GPUImageHueFilter) {
            filterAdapter = new PixelAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter) {
            filterAdapter = new RenderAdapter();
        }

        if (filterAdapter != null) filterAdapter.bind(filter);
    }

    /**
     * Inner classes, so each adapter holds a reference to its FilterAdapter. The type parameter
     * names the filter class each subclass is chosen for, but bind accepts any GPUImageFilter.
     */
    private abstract class BaseFilterAdapter<T extends jp.co.cyberagent.android.gpuimage.GPUImageFilter> {
        public BaseFilterAdapter<T> bind(jp.co.cyberagent.android.gpuimage.GPUImageFilter filter) {

            return this;
        }
    }

    private class SourceAdapter extends BaseFilterAdapter<GPUImageSaturationFilter> {}
    private class ImageAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter> {}
    private class MaskAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter> {}
    private class BlendAdapter extends BaseFilterAdapter<GPUImageExposureFilter> {}
    private class PixelAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.GPUImageHueFilter> {}
    private class RenderAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter> {}
}
