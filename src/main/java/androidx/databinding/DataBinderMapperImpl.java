package androidx.databinding;

import android.view.View;

import play.me.hihello.app.R;
import play.me.hihello.app.databinding.ProfileCardLayoutBinding;

/**
 * Written by hand in place of the data-binding compiler's output: DataBindingUtil loads this class
 * by name to bind a layout to its binding class. Each bound layout adds one case.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    switch (layoutId) {
      case R.layout.profile_card_layout: return new ProfileCardLayoutBinding(component, view);
      default: return null;
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }
}
