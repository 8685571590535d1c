package play.me.hihello.app.helpers.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.viewpager.widget.ViewPager

/*
 * View helpers: one implementation per job; the other names are the spellings the screens use
 * for the same thing.
 */

/** Calls [onChanged] with the whole text after every change. */
fun TextView.onTextChanged(onChanged: (String) -> Unit) {
    doAfterTextChanged { onChanged(it.toString()) }
}

fun TextView.onTextChange(onChanged: (String) -> Unit) = onTextChanged(onChanged)

fun TextView.setOnTextChanged(onChanged: (String) -> Unit) = onTextChanged(onChanged)

fun TextView.setTextChangeListener(onChanged: (String) -> Unit) = onTextChanged(onChanged)

fun TextView.afterTextChanged(onChanged: (String) -> Unit) = onTextChanged(onChanged)

fun TextView.textChanges(onChanged: (String) -> Unit) = onTextChanged(onChanged)

/** Runs [action] when the keyboard's [imeAction] key (EditorInfo.IME_ACTION_*) is pressed. */
fun TextView.onImeAction(imeAction: Int, action: () -> Unit) =
    setOnEditorActionListener { _, actionId, _ -> (actionId == imeAction).also { if (it) action() } }

fun TextView.onEditorAction(imeAction: Int, action: () -> Unit) = onImeAction(imeAction, action)

fun TextView.setOnDoneClickListener(imeAction: Int, action: () -> Unit) = onImeAction(imeAction, action)

fun TextView.setOnEditorAction(imeOption: Int, listener: () -> Unit) = onImeAction(imeOption, listener)

fun TextView.textOf(): String = text.toString()

fun TextView.text(): String = textOf()

object EditTextExtensions {
    fun text(editText: EditText) = editText.textOf()
}

/**
 * Sets [value] only when the view shows something else, with the cursor at its end. Rebinding
 * the text the user just typed therefore changes nothing and fires no watcher.
 */
fun EditText.setTextIfChanged(value: String) {
    if (text.toString() != value) {
        setText(value)
        setSelection(text.length)
    }
}

fun EditText.setTextValue(value: String) = setTextIfChanged(value)

fun EditText.updateText(value: String) = setTextIfChanged(value)

/** Starts the text with [prefix] (such as "https://") unless it already does. */
fun EditText.setPrefix(prefix: String) {
    if (!text.startsWith(prefix)) setTextIfChanged(prefix)
}

fun TextView.clearError() {
    error = null
}

/** Focuses the view and opens the keyboard for it. */
fun View.showKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.showSoftKeyboard() = showKeyboard()

fun View.focusField() = showKeyboard()

fun View.focusInput() = showKeyboard()

/** Calls [onSelected] with the text of each item the user (or setSelection) selects. */
fun Spinner.onItemSelected(onSelected: (String) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) =
            onSelected(parent.getItemAtPosition(position).toString())

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }
}

fun Spinner.setOnLabelSelected(onSelected: (String) -> Unit) = onItemSelected(onSelected)

fun ViewPager.onPageSelected(onSelected: (Int) -> Unit) =
    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = onSelected(position)
    })

fun ViewPager.registerOnPageChangeListenerSimple(onSelected: (Int) -> Unit) = onPageSelected(onSelected)
