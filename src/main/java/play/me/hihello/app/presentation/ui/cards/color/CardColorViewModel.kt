package play.me.hihello.app.presentation.ui.cards.color

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import play.me.hihello.app.helpers.ui.ColorModel

/** Opens the card colour screen with the card's [color] (0-9) marked. */
object ColorPickerIntents {
    fun newIntent(context: Context, color: Int): Intent =
        Intent(context, CardColorActivity::class.java).putExtra("extra:identity_color_int", color)
}

/** The card colours to pick from, the card's own marked. */
class CardColorViewModel : ViewModel() {

    val colors = MutableLiveData<List<ColorModel>>()

    fun setColor(color: Int) {
        colors.value = ColorModel.palette(color)
    }
}
