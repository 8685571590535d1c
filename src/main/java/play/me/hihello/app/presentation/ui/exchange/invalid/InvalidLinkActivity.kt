/*
 * Shows a fixed screen for an invalid link, where the toolbar's navigation icon inside the app bar
 * container acts as the back button.
 */
package play.me.hihello.app.presentation.ui.exchange.invalid

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import kotlinx.android.synthetic.main.activity_invalid_link.*

import play.me.hihello.app.R

class InvalidLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invalid_link)
        invalidLinkAppBarContainer.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }
}
