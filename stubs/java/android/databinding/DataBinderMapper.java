/*
 * Stand-in for android.databinding.DataBinderMapper, which the data-binding build tools generate
 * into each app (not served). The served runtime (com.android.databinding:library 1.3.1) creates
 * one with "new DataBinderMapper()" and asks it for the binding of a layout. Made that way, this
 * mapper hands on to the app's generated com.cylevel.youchat.DataBinderMapperImpl and to the
 * mappers it names in collectDependencies(), the first that knows the layout answering; the
 * generated mappers extend this class and answer for their own layouts.
 */
package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataBinderMapper {

    /**
     * The app's minSdkVersion, which the runtime's ViewDataBinding reads to choose how it tags
     * views.
     */
    public static final int TARGET_MIN_SDK = 21;

    private static final String APP_MAPPER = "com.cylevel.youchat.DataBinderMapperImpl";

    private List<DataBinderMapper> mappers;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : mappers()) {
            int layoutId = mapper.getLayoutId(tag);
            if (layoutId != 0) {
                return layoutId;
            }
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : mappers()) {
            String name = mapper.convertBrIdToString(id);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * The mappers of the libraries this mapper's layouts come from.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }

    private synchronized List<DataBinderMapper> mappers() {
        if (mappers == null) {
            mappers = new ArrayList<>();
            if (getClass() == DataBinderMapper.class) {
                try {
                    add((DataBinderMapper) Class.forName(APP_MAPPER).newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("The app's data-binding mapper " + APP_MAPPER + " is missing", e);
                }
            }
        }
        return mappers;
    }

    private void add(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(dependency);
        }
    }
}
