/*
 * An AppBarLayout that inflates its own layout with a toolbar, then sets the toolbar's title and
 * navigation icon from XML attributes. After that it applies a fixed title text appearance and
 * colour. Attribute reading sits in a try/finally so the TypedArray is recycled even when a lookup
 * fails. Failures are logged, not thrown. Only the constructors that take an AttributeSet run
 * init.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import play.me.hihello.app.R.styleable as StyleableAttrs
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.log.AppLogger as Logger
import com.google.android.material.appbar.AppBarLayout
import play.me.hihello.app.R

class HelloAppBarLayout : AppBarLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs = attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        init(attrs = attrs)
    }

    fun init(attrs: AttributeSet?) {
        // Attaches the inflated layout as children of this bar; the toolbar lookups below depend
        // on it.
        LayoutInflater.from(context).inflate(R.layout.hello_app_bar_layout, this, true)
        setBackgroundResource(R.color.white)

        val styledAttributes =
            context.obtainStyledAttributes(attrs, StyleableAttrs.HelloAppBarLayout)
        try {
            // The title is blank by default. A navigation icon of 0 means none.
            findViewById<Toolbar>(ViewIds.toolbar).apply {
                // Set title
                title = context.getString(
                    styledAttributes.getResourceId(
                        StyleableAttrs.HelloAppBarLayout_helloTitle,
                        R.string.blank_toolbar_title
                    )
                )

                // Initialize left icon if exists
                setNavigationIcon(
                    styledAttributes.getResourceId(
                        StyleableAttrs.HelloAppBarLayout_helloNavigationIcon,
                        0
                    )
                )
            }
        } catch (ex: Exception) {
            // A title resource id that cannot be resolved, for instance, ends up here, and the
            // toolbar keeps its previous title.
            Logger.log(javaClass.simpleName, ex.localizedMessage)
        } finally {
            styledAttributes.recycle()
        }

        // Runs after the attribute block, so the text style and colour are applied even when that
        // block failed.
        findViewById<Toolbar>(ViewIds.toolbar).apply {
            setTitleTextAppearance(context, R.style.HelloToolbarTheme)
            setTitleTextColor(ContextCompat.getColor(context,R.color.text_title))
        }

    }

    /**
     * Delegates to findViewById on every call.
     */
    fun findCachedViewById(id: Int): View? = findViewById(id)
}
