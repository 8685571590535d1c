/*
 * Wraps the views of the activity_info_widget_settings layout in typed fields. inflate loads the
 * layout and passes its root to bind, which finds the list view and the toolbar by id and throws
 * if either one is absent.
 */
package play.me.hihello.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import play.me.hihello.app.R;

public final class ActivityInfoWidgetSettingsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView qrcodeWidgetSettingsListView;

  @NonNull
  public final Toolbar qrcodeWidgetSettingsToolbar;

  private ActivityInfoWidgetSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView qrcodeWidgetSettingsListView, @NonNull Toolbar qrcodeWidgetSettingsToolbar) {
    this.rootView = rootView;
    this.qrcodeWidgetSettingsListView = qrcodeWidgetSettingsListView;
    this.qrcodeWidgetSettingsToolbar = qrcodeWidgetSettingsToolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets the parent supply layout parameters, while
    // attaching, if asked for, happens separately below.
    View root = inflater.inflate(R.layout.activity_info_widget_settings, parent, false);
    if (attachToParent) {
      // Passing true with a null parent makes this call throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoWidgetSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the missing view's
    // id, so the single throw below can name it.
    missingId: {
      id = R.id.qrcode_widget_settings_list_view;
      ListView qrcodeWidgetSettingsListView = (ListView) rootView.findViewById(id);
      if (qrcodeWidgetSettingsListView == null) {
        break missingId;
      }

      id = R.id.qrcode_widget_settings_toolbar;
      Toolbar qrcodeWidgetSettingsToolbar = (Toolbar) rootView.findViewById(id);
      if (qrcodeWidgetSettingsToolbar == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a ConstraintLayout gives a
      // ClassCastException.
      return new ActivityInfoWidgetSettingsBinding((ConstraintLayout) rootView,
          qrcodeWidgetSettingsListView, qrcodeWidgetSettingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
