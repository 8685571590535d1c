/*
 * Shows the account name and email from a SettingsViewModel.State in two text views. setState
 * stores the state and calls invalidateAll, which raises the dirty flag and requests a rebind.
 * executeBindings then clears the flag and copies both strings. If no state is set it stops early,
 * so the views keep whatever text they already had.
 */
package play.me.hihello.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import play.me.hihello.app.R;
import play.me.hihello.app.presentation.ui.settings.SettingsViewModel;

/**
 * Binds settings_fragment_layout to its state variable, in the shape the data-binding compiler
 * would generate: the account's name and email in the identity header.
 */
public class SettingsFragmentLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView txtSettingsName;

  @NonNull
  public final TextView txtSettingsEmail;

  @Nullable
  private SettingsViewModel.State state;

  /**
   * True from construction, so hasPendingBindings reports work until the first executeBindings
   * runs.
   */
  private boolean dirty = true;

  public SettingsFragmentLayoutBinding(@Nullable DataBindingComponent component, @NonNull View root) {
    super(component, root, 0);
    txtSettingsName = root.findViewById(R.id.txtSettingsName);
    txtSettingsEmail = root.findViewById(R.id.txtSettingsEmail);
    setRootTag(root);
    invalidateAll();
  }

  @Nullable
  public SettingsViewModel.State getState() {
    return state;
  }

  public void setState(@Nullable SettingsViewModel.State state) {
    this.state = state;
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Always false, so a state passed by variable id is ignored and only setState updates the
    // views.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    dirty = true;
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return dirty;
  }

  @Override
  protected void executeBindings() {
    dirty = false;
    // Nothing is shown until the account is loaded.
    if (state == null) {
      return;
    }
    txtSettingsName.setText(state.getName());
    txtSettingsEmail.setText(state.getEmail());
  }
}
