/*
 * Binds four views of a profile card to one CardModel held in a field. The constructor finds the
 * views by id, tags the root and marks everything dirty. setCardModel stores the model and calls
 * invalidateAll, which raises the dirty flag and asks the base class to rebind. executeBindings
 * then clears the flag and copies the model's color, photo, display name and company and title
 * into the views. The model reaches the binding only through setCardModel, because the generic
 * variable path and field observation are not used.
 */
package play.me.hihello.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import play.me.hihello.app.R;
import play.me.hihello.app.presentation.ui.models.CardModel;
import play.me.hihello.app.presentation.utils.BindingAdapters;

/**
 * Binds profile_card_layout to its cardModel variable, in the shape the data-binding compiler
 * would generate. A new model is drawn on the next frame, or at once by executePendingBindings.
 */
public class ProfileCardLayoutBinding extends ViewDataBinding {
  @NonNull
  public final View cardColorBg;

  @NonNull
  public final ImageView imgCard;

  @NonNull
  public final TextView txtCardName;

  @NonNull
  public final TextView txtCompanyTitleName;

  @Nullable
  private CardModel cardModel;

  /**
   * Starts true, so hasPendingBindings reports work before the first rebind; executeBindings
   * resets it even when no model is set.
   */
  private boolean dirty = true;

  public ProfileCardLayoutBinding(@Nullable DataBindingComponent component, @NonNull View root) {
    // The 0 is the number of observed local fields, which matches onFieldChange never reporting a
    // change.
    super(component, root, 0);
    cardColorBg = root.findViewById(R.id.cardColorBg);
    imgCard = root.findViewById(R.id.imgCard);
    txtCardName = root.findViewById(R.id.txtCardName);
    txtCompanyTitleName = root.findViewById(R.id.txtCompanyTitleName);
    setRootTag(root);
    invalidateAll();
  }

  @Nullable
  public CardModel getCardModel() {
    return cardModel;
  }

  public void setCardModel(@Nullable CardModel cardModel) {
    this.cardModel = cardModel;
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns false for every id, so a model passed by variable id is ignored.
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
    // Cleared before the null check, so a binding with no model still reports nothing pending
    // afterwards.
    dirty = false;
    // Nothing is drawn until a model is set.
    if (cardModel == null) {
      return;
    }
    BindingAdapters.bind(cardColorBg, cardModel.getColor());
    BindingAdapters.bind(imgCard, cardModel.getPhoto());
    txtCardName.setText(cardModel.getDisplayName());
    BindingAdapters.bind(txtCompanyTitleName, cardModel);
  }
}
