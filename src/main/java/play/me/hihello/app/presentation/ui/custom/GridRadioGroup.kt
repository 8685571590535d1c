/*
 * A GridLayout that lets only one RadioButton child be checked at a time, and keeps the checked
 * child's view id in checkedId. When radio children are added, the hierarchy relay gives them ids
 * and attaches the shared ButtonCheckedListener. When a button becomes checked, that listener
 * unchecks the previous button and records the new id through setCheckedId. setCheckedId notifies
 * onCheckedChangeListener and, on API 26 and above, the AutofillManager. The group raises
 * ignoreCheckChange around its own toggling so that the resulting callbacks are not taken as new
 * selections. Autofill exposes the selection as the index of the checked child.
 */
package play.me.hihello.app.presentation.ui.custom

import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.RadioButton
import play.me.hihello.app.R.styleable as StyleableAttrs

class GridRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : GridLayout(context, attrs, defStyle) {

    /**
     * Called from setCheckedId on every selection, including when the same id is recorded again,
     * as onFinishInflate does.
     */
    var onCheckedChangeListener: CheckedChangeListener? = null

    /**
     * True while the group itself toggles buttons, so ButtonCheckedListener returns early instead
     * of starting another unchecking pass.
     */
    private var ignoreCheckChange = false
    /**
     * Id of the checked child, or NO_ID when nothing is selected.
     */
    private var checkedId = View.NO_ID
    /**
     * Id from the checkedRadioButton XML attribute, kept so autofill can tell whether the
     * selection still matches it.
     */
    private var xmlCheckedId = View.NO_ID

    private val checkedChangeListener = ButtonCheckedListener()
    /**
     * Installed as the real hierarchy listener in init; outside listeners become its delegate.
     */
    private val hierarchyRelay = HierarchyChangeRelay()

    init {

        // Only AUTO is raised to YES; any other explicit setting is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && importantForAutofill == IMPORTANT_FOR_AUTOFILL_AUTO) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
        }

        val attributes = context.obtainStyledAttributes(
            attrs,
            StyleableAttrs.GridRadioGroup, 0, 0
        )
        try {
            // Only the id is recorded here; the child is checked in onFinishInflate, once the
            // children exist.
            attributes.getResourceId(StyleableAttrs.GridRadioGroup_checkedRadioButton, View.NO_ID)
                .takeIf {
                    it != View.NO_ID
                }?.let {
                    xmlCheckedId = it
                    checkedId = it
                }
        } finally {
            attributes.recycle()
        }
        // Calls super because this class's override only sets the relay's delegate.
        super.setOnHierarchyChangeListener(hierarchyRelay)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams()
    }

    /**
     * Children inflated from XML get RadioLayoutParams, which default a missing width or height to
     * WRAP_CONTENT.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): RadioLayoutParams {
        return RadioLayoutParams(context, attrs)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is RadioLayoutParams
    }

    override fun getAccessibilityClassName(): CharSequence = GridRadioGroup::class.java.name

    override fun onFinishInflate() {
        super.onFinishInflate()

        checkedId.takeIf {
            it != View.NO_ID
        }?.let {
            // Checking the child fires ButtonCheckedListener, which the flag silences.
            // setCheckedId then runs once with an unchanged id, so the listener fires but autofill
            // is not notified.
            ignoreCheckChange = true
            setChildChecked(it, true)
            ignoreCheckChange = false
            setCheckedId(checkedId)
        }
    }

    override fun setOnHierarchyChangeListener(onHierarchyChangeListener: ViewGroup.OnHierarchyChangeListener?) {
        hierarchyRelay.setDelegate(onHierarchyChangeListener)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {

        // A radio child that arrives already checked takes over the selection. The previous child
        // is unchecked under the flag before super.addView attaches the listener.
        if (child is RadioButton && child.isChecked) {
            ignoreCheckChange = true
            if (checkedId != NO_ID) {
                setChildChecked(checkedId, false)
            }
            ignoreCheckChange = false
            setCheckedId(child.id)
        }

        super.addView(child, index, params)
    }

    override fun getAutofillType(): Int {
        // List type, matching the child index that getAutofillValue returns.
        return if (isEnabled) View.AUTOFILL_TYPE_LIST else View.AUTOFILL_TYPE_NONE
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun getAutofillValue(): AutofillValue? {
        if (!isEnabled) {
            return null
        }
        // If the child with checkedId is the third child, the value is forList(2); when no child
        // matches, the result is null.
        for (index in 0 until childCount) {
            getChildAt(index).takeIf {
                it.id == checkedId
            }?.apply {
                return AutofillValue.forList(index)
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun autofill(value: AutofillValue?) {
        if (!isEnabled) {
            return
        }

        // Non-list values are ignored. listValue is a child index, and getChildAt returns null for
        // an out-of-range index, so such a value checks nothing.
        value?.takeIf {
            it.isList
        }?.apply {
            getChildAt(listValue)?.apply {
                checkButton(id)
            }
        }
    }

    override fun onProvideAutofillStructure(structure: ViewStructure?, flags: Int) {
        super.onProvideAutofillStructure(structure, flags)

        // The data is marked sensitive only when the selection differs from the XML default.
        structure?.setDataIsSensitive(checkedId != xmlCheckedId)
    }

    private fun setCheckedId(id: Int) {
        // changed gates only the autofill notification; the listener fires either way.
        val changed = checkedId != id
        checkedId = id

        onCheckedChangeListener?.onCheckedChanged(this, id)

        if (changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(AutofillManager::class.java)?.notifyValueChanged(this)
        }
    }

    private fun checkButton(id: Int) {
        // Checking the already-checked id does nothing. Passing NO_ID unchecks the current button
        // and records NO_ID.
        if (id == NO_ID || id != checkedId) {
            if (checkedId != NO_ID) {
                setChildChecked(checkedId, false)
            }
            if (id != NO_ID) {
                setChildChecked(id, true)
            }
            setCheckedId(id)
        }
    }

    private fun setChildChecked(id: Int, checked: Boolean) {
        // Searches all descendants by id; a match that is not a RadioButton is left alone.
        findViewById<View>(id).let {
            if (it is RadioButton) {
                it.isChecked = checked
            }
        }
    }

    private inner class ButtonCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            buttonView ?: return

            // Callbacks caused by the group's own toggling stop here.
            if (ignoreCheckChange) {
                return
            }

            // Outside the flag, the button that fired becomes the selection. The old one is
            // unchecked under the flag so its callback is skipped.
            ignoreCheckChange = true

            if (checkedId != NO_ID) {
                setChildChecked(checkedId, false)
            }

            ignoreCheckChange = false

            setCheckedId(buttonView.id)
        }
    }

    private inner class HierarchyChangeRelay : ViewGroup.OnHierarchyChangeListener {

        private var listener: ViewGroup.OnHierarchyChangeListener? = null

        fun setDelegate(listener: ViewGroup.OnHierarchyChangeListener?) {
            this.listener = listener
        }

        override fun onChildViewAdded(parent: View?, child: View?) {
            // Only direct RadioButton children are managed. A child without an id gets a generated
            // one so that checkedId can refer to it.
            if (parent == this@GridRadioGroup && child is RadioButton) {
                var generatedId = child.id

                if (generatedId == NO_ID) {
                    generatedId = generateViewId()
                    child.id = generatedId
                }
                child.setOnCheckedChangeListener(checkedChangeListener)
            }
            // The delegate runs after the group's own handling.
            listener?.apply {
                onChildViewAdded(parent, child)
            }
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {
            // Only the listener is detached; checkedId is left as it was.
            if (parent == this@GridRadioGroup && child is RadioButton) {
                child.setOnCheckedChangeListener(null)
            }

            listener?.apply {
                onChildViewRemoved(parent, child)
            }
        }
    }

    interface CheckedChangeListener {
        /**
         * Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is [View.NO_ID].
         *
         * @param group     the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        fun onCheckedChanged(group: GridRadioGroup, checkedId: Int)
    }

    class RadioLayoutParams(context: Context, attrs: AttributeSet?) : LayoutParams(context, attrs) {
        override fun setBaseAttributes(a: TypedArray?, widthAttr: Int, heightAttr: Int) {
            // A child declared without layout_width, for example, gets WRAP_CONTENT rather than
            // requiring the attribute.
            width = if (a?.hasValue(widthAttr) == true) {
                a.getLayoutDimension(widthAttr, "layout_width")
            } else {
                WRAP_CONTENT
            }

            height = if (a?.hasValue(heightAttr) == true) {
                a.getLayoutDimension(heightAttr, "layout_height")
            } else {
                WRAP_CONTENT
            }
        }
    }
}
