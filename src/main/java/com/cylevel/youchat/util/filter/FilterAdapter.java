package com.cylevel.youchat.util.filter;

import jp.co.cyberagent.android.gpuimage.i;
import jp.co.cyberagent.android.gpuimage.j;

/**
 * Chooses an adapter from the filter's runtime type and binds it. The chosen adapter is not kept
 * after the constructor returns.
 */
public class FilterAdapter {

    public FilterAdapter(jp.co.cyberagent.android.gpuimage.e_2 filter) {
        BaseFilterAdapter filterAdapter = null;
        // The checks run in order and the first match wins. A filter that matches several of these
        // types gets the earliest adapter in this chain.
        if (filter instanceof j) {
            filterAdapter = new SourceAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.c_2) {
            filterAdapter = new ImageAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.a_2) {
            filterAdapter = new MaskAdapter();
        } else if (filter instanceof i) {
            filterAdapter = new BlendAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.d_2) {
            filterAdapter = new PixelAdapter();
        } else if (filter instanceof jp.co.cyberagent.android.gpuimage.g) {
            filterAdapter = new RenderAdapter();
        }

        // A filter of any other type leaves filterAdapter null, and nothing is bound.
        if (filterAdapter != null) filterAdapter.bind(filter);
    }

    private abstract class BaseFilterAdapter<T extends jp.co.cyberagent.android.gpuimage.e_2> {
        /**
         * Returns this so that calls can be chained.
         */
        public BaseFilterAdapter<T> bind(jp.co.cyberagent.android.gpuimage.e_2 filter) {

            return this;
        }
    }

    private class SourceAdapter extends BaseFilterAdapter<j> {}
    private class ImageAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.c_2> {}
    private class MaskAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.a_2> {}
    private class BlendAdapter extends BaseFilterAdapter<i> {}
    private class PixelAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.d_2> {}
    private class RenderAdapter extends BaseFilterAdapter<jp.co.cyberagent.android.gpuimage.g> {}
}
