package androidx.databinding;

import android.view.View;

import play.me.hihello.app.R;
import play.me.hihello.app.databinding.ProfileCardLayoutBinding;
import play.me.hihello.app.databinding.SettingsFragmentLayoutBinding;

/**
 * Written by hand in place of the data-binding compiler's output: DataBindingUtil loads this class
 * by name to bind a layout to its binding class. Each bound layout adds one case.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    switch (layoutId) {
      case R.layout.profile_card_layout: return new ProfileCardLayoutBinding(component, view);
      case R.layout.settings_fragment_layout: return new SettingsFragmentLayoutBinding(component, view);
      default: return null;
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
  }

  @Override
  public int getLayoutId(String tag) {
    // DataBindingUtil.bind(root) finds the layout by the tag on its root view.
    return "layout/settings_fragment_layout_0".equals(tag) ? R.layout.settings_fragment_layout : 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }
}
