/*
 * Shows a three-column grid of colors and returns the one the user taps to the screen that
 * launched it. The color passed in by the caller goes to the view model, and the view model's
 * color list is observed and pushed into the grid adapter. A tap puts the chosen color in the
 * result intent under its own key, sets RESULT_OK and closes the screen.
 */
package play.me.hihello.app.presentation.ui.cards.color

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.helpers.ui.ColorPickerAdapter as ColorAdapter
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.helpers.livedata.LiveDataUtils

class CardColorActivity : AppCompatActivity() {

    private val vm: CardColorViewModel by viewModel()

    /**
     * Starts with an empty list, so the grid stays empty until the observer below delivers items.
     */
    private val colorAdapter: ColorAdapter by lazy { ColorAdapter(ArrayList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_color)
        initViews()
        observeColors()
        // The observer is attached before the view model gets the color. A missing extra reaches
        // the view model as 0.
        vm.setColor(intent.getIntExtra("extra:identity_color_int", 0))
    }

    private fun initViews() {
        findViewById<HelloAppBarLayout>(R.id.cardColorAppBarContainer).apply {
            findViewById<ImageView>(R.id.btnToolbarStart).setOnClickListener {
                onBackPressed()
            }
        }

        findViewById<RecyclerView>(R.id.cardColorRecyclerView).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.cardColorRecyclerView).adapter = colorAdapter

        // Any tap ends the screen at once; there is no separate confirm step.
        colorAdapter.setOnColorClick { setResultColor(it.color) }
    }

    private fun observeColors() {
        LiveDataUtils.observe(vm.colors, this) {
            colorAdapter.setItems(it)
        }
    }

    /**
     * Leaving with back sets no result, so the caller gets Android's default RESULT_CANCELED and
     * no color extra.
     */
    private fun setResultColor(color: Int) {
        val resultIntent = Intent()
        resultIntent.putExtra("extra:color_edited_result", color)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
