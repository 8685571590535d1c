package play.me.hihello.app.helpers.core

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import play.me.hihello.app.R

/**
 * Card colour indexes (CardDataModel.Color, TOMATO 0 .. GRAVEL 9) and field labels
 * (CardDataModel.Details.*.Label values) to their resources. An unknown colour index falls back
 * to TOMATO; an empty or unknown label reads as "no label", an unknown url label as a website.
 */
object ColorMapper {

    private val colors = intArrayOf(
        R.color.tomato, R.color.tangerine, R.color.banana, R.color.thyme, R.color.beach,
        R.color.sky, R.color.jeans, R.color.violet, R.color.doughnut, R.color.gravel
    )
    private val accents = intArrayOf(
        R.color.tomato_accent, R.color.tangerine_accent, R.color.banana_accent, R.color.thyme_accent,
        R.color.beach_accent, R.color.sky_accent, R.color.jeans_accent, R.color.violet_accent,
        R.color.doughnut_accent, R.color.gravel_accent
    )
    private val labels = mapOf(
        "home" to R.string.label_home, "work" to R.string.label_work, "work,fax" to R.string.label_work_fax,
        "cell" to R.string.label_mobile, "main" to R.string.label_main, "direct" to R.string.label_direct,
        "office" to R.string.label_office, "personal" to R.string.label_personal, "mailing" to R.string.label_mailing
    )
    private val urlIcons = mapOf(
        "facebook" to R.drawable.ic_url_facebook, "linkedin" to R.drawable.ic_url_linkedin,
        "twitter" to R.drawable.ic_url_twitter, "instagram" to R.drawable.ic_url_instagram,
        "whatsapp" to R.drawable.ic_url_whatsapp, "snapchat" to R.drawable.ic_url_snapchat,
        "github" to R.drawable.ic_url_github, "youtube" to R.drawable.ic_url_youtube
    )

    @ColorRes
    fun colorRes(index: Int): Int = colors.getOrElse(index) { colors[0] }

    /** The darker shade of the card colour, for the status bar and active widgets. */
    @ColorRes
    fun activeWidgetColor(index: Int): Int = accents.getOrElse(index) { accents[0] }

    /** A small card-shaped swatch in the card colour. */
    fun toDrawable(index: Int, context: Context): Drawable? =
        ContextCompat.getDrawable(context, R.drawable.card_color_swatch)?.mutate()
            ?.apply { setTint(ContextCompat.getColor(context, colorRes(index))) }

    @StringRes
    fun phoneLabelRes(label: String): Int = labels[label] ?: R.string.field_type_no_label

    @DrawableRes
    fun urlIconRes(label: String): Int = urlIcons[label] ?: R.drawable.ic_url_website

    fun emailLabelRes(label: String) = phoneLabelRes(label)

    fun addressLabelRes(label: String) = phoneLabelRes(label)

    fun getColorResFor(index: Int) = colorRes(index)

    fun toColorRes(index: Int) = colorRes(index)

    fun toolbarColor(index: Int) = colorRes(index)

    fun backgroundRes(index: Int) = colorRes(index)

    fun toBackgroundResource(index: Int) = colorRes(index)
}
