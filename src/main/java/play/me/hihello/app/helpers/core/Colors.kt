/*
 * Alternative names over ColorMapper that add no logic. Colour indexes outside 0..9 get the TOMATO
 * resources, and label lookups match exactly and case-sensitively.
 */
package play.me.hihello.app.helpers.core

import android.content.Context

/* The spellings the screens use for ColorMapper's colour and label mappings. */

fun colorResource(index: Int) = ColorMapper.colorRes(index)

fun colorResOf(index: Int) = ColorMapper.colorRes(index)

fun toColorRes(index: Int) = ColorMapper.colorRes(index)

fun primaryColorRes(index: Int) = ColorMapper.toolbarColor(index)

/**
 * Gives the accent shade, unlike the toolbar and primary forms, which give the plain card colour.
 */
fun accentColorRes(index: Int) = ColorMapper.activeWidgetColor(index)

val Int.toToolbarColorRes get() = ColorMapper.toolbarColor(this)

val Int.toAccentColorRes get() = ColorMapper.activeWidgetColor(this)

fun Int.mapToNativeColor() = ColorMapper.colorRes(this)

fun Int.mapToNativeDrawable(context: Context) = ColorMapper.toDrawable(this, context)

fun Int.colorFor(context: Context) = ColorMapper.toDrawable(this, context)

fun phoneLabelResource(label: String) = ColorMapper.phoneLabelRes(label)

val String.phoneLabelRes get() = ColorMapper.phoneLabelRes(this)

/**
 * Gives a string resource id, not text. "work,fax" maps to label_work_fax, but "Work" matches no
 * key and yields field_type_no_label.
 */
val String.phoneLabelToDisplay get() = ColorMapper.phoneLabelRes(this)

val String.emailLabelRes get() = ColorMapper.emailLabelRes(this)

val String.addressLabelRes get() = ColorMapper.addressLabelRes(this)

fun iconResource(label: String) = ColorMapper.urlIconRes(label)

fun urlIconRes(label: String) = ColorMapper.urlIconRes(label)

fun String.toUrlIcon() = ColorMapper.urlIconRes(this)
