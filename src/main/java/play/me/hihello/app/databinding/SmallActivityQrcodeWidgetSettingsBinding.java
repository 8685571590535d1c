/*
 * Binds the small_activity_qrcode_widget_settings layout to a list view field and a toolbar field.
 * Both inflate overloads end in bind, which resolves each view by id in turn, and getRoot returns
 * the root cast to ConstraintLayout.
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

public final class SmallActivityQrcodeWidgetSettingsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView qrcodeWidgetSettingsListView;

  @NonNull
  public final Toolbar qrcodeWidgetSettingsToolbar;

  private SmallActivityQrcodeWidgetSettingsBinding(@NonNull ConstraintLayout rootView,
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
  public static SmallActivityQrcodeWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmallActivityQrcodeWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters to the inflater; the view is added by hand when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.small_activity_qrcode_widget_settings, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call fails with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmallActivityQrcodeWidgetSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves the id of the null view for the error
    // message; the list view is checked first, so if both are missing only its id is reported.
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

      return new SmallActivityQrcodeWidgetSettingsBinding((ConstraintLayout) rootView,
          qrcodeWidgetSettingsListView, qrcodeWidgetSettingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric id into its resource name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
