/*
 * Maps layout resource ids to generated data-binding classes. home_fragment is the only registered
 * layout, and it binds to ActivityMainBindingImpl when its root view carries the expected tag.
 * Unregistered layouts yield null, and collectDependencies supplies the base adapters mapper for
 * the data binding library to consult as well.
 */
package com.zenvoria.netutilstec;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import com.zenvoria.netutilstec.databinding.ActivityMainBindingImpl;

import java.util.ArrayList;
import java.util.List;

public final class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps a layout resource id to a local index. get returns 0 for an absent key, which both
   * getDataBinder methods treat as not registered.
   */
  private static final SparseIntArray LAYOUT_LOOKUP = new SparseIntArray(1);

  static {
    LAYOUT_LOOKUP.put(R.layout.home_fragment, 1);
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = LAYOUT_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case 1: {
          // The root tag must be exactly layout/home_fragment_0; any other tag throws instead of
          // returning null.
          if ("layout/home_fragment_0".equals(tag)) {
            return new ActivityMainBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for home_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // For a registered layout this variant only checks that the first view has a tag, then falls
    // through to null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Returned so that layouts not registered here can still be resolved by the library's base
    // adapters mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
