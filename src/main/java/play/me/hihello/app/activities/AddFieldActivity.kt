/*
 * Runs a three-step flow that adds one field to a profile: pick a type, enter a value, confirm,
 * then store the result as a draft. A stack of Step values decides which fragment appears next.
 * Each forward result pops one step, and the back button pushes the step being left so that moving
 * forward again shows it again. Results arrive either as event objects or as Bundles tagged with a
 * holder code and an action code, and are routed to showing the next step or to saving. Field
 * values from every stored identity are merged into one map keyed by type and passed to the
 * value-entry fragment.
 */
package play.me.hihello.app.activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import java.util.Stack
import play.me.hihello.app.R
import play.me.hihello.app.di.ServiceLocator
import play.me.hihello.app.fragments.ConfirmFieldFragment
import play.me.hihello.app.fragments.EnterValueFragment
import play.me.hihello.app.fragments.SelectTypeFragment
import play.me.hihello.app.fragments.callbacks.ActivityActionHandler
import play.me.hihello.app.logging.AppLogger
import play.me.hihello.app.model.Identity
import play.me.hihello.app.model.IdentityField
import play.me.hihello.app.model.events.BundleEvent
import play.me.hihello.app.model.events.EmailSentEvent
import play.me.hihello.app.model.events.FieldDraft
import play.me.hihello.app.presentation.ui.custom.OldHelloAppBarLayout

class AddFieldActivity : BaseActivity(), ActivityActionHandler {

    /**
     * Merged field values from all identities, keyed by field type; filled by loadIdentities and
     * read only by showEnterValueStep.
     */
    private lateinit var identityFields: HashMap<String, MutableList<IdentityField>>
    /**
     * Steps still to show, with the next one on top; showStep pops it and onBackPressed pushes it
     * back.
     */
    private lateinit var stepStack: Stack<Step>

    enum class Step {
        SELECT_TYPE,
        ENTER_VALUE,
        CONFIRM_VALUE
    }

    /**
     * An EmailSentEvent goes through the holder-code dispatch, while a BundleEvent skips it and
     * goes straight to the save check. Any other event is ignored.
     */
    override fun onEventReceived(event: Any) {
        when (event) {
            is EmailSentEvent -> {
                dispatchFragmentResult(event.bundle())
            }
            is BundleEvent -> {
                handleSaveRequest(event.bundle())
            }
        }
    }

    /**
     * A missing "fragment_holder" reads as 0, which matches no branch, so such a bundle is
     * dropped. A null bundle is dropped too.
     */
    override fun dispatchFragmentResult(bundle: Bundle?) {
        bundle?.let {
            // "fragment_holder" identifies the fragment that sent the result
            when(it.getInt("fragment_holder")) {
                12 -> {
                    handleAddFieldResult(bundle)
                }
                13 -> {
                    handleConfirmResult(bundle)
                }
                18 ->{
                    handleSaveRequest(bundle)
                }
            }
        }
    }

    /**
     * Only action code 28 leads to a save; every other code does nothing.
     */
    private fun handleSaveRequest(bundle: Bundle?) {
        AppLogger.logger.log("AddFieldActivity", "handleAddInfoSelectTypeFragment")
        bundle?.let {
            val actionCode = it.getInt("action_code")
            when (actionCode) {
                28 -> {
                    saveField()
                }
            }
        }
    }

    /**
     * Action code 11 just pops and shows whatever step is on top of the stack; it does not check
     * which step that is.
     */
    private fun handleAddFieldResult(bundle: Bundle?) {
        AppLogger.logger.log("AddFieldActivity", "handleAddInfoSelectTypeFragment")
        bundle?.let {
            val actionCode = it.getInt("action_code")
            when (actionCode) {
                11 -> {
                    showStep(bundle)
                }
            }
        }
    }

    /**
     * Same handling as handleAddFieldResult: with action code 11, the stack alone decides which
     * fragment comes next.
     */
    private fun handleConfirmResult(bundle: Bundle?) {
        AppLogger.logger.log("AddFieldActivity", "handleAddInfoSelectTypeFragment")
        bundle?.let {
            val actionCode = it.getInt("action_code")
            when (actionCode) {
                11 -> {
                    showStep(bundle)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        identityFields = HashMap()
        stepStack = Stack()

        // Without extras there is no bundle to seed the first fragment, so the activity closes at
        // once.
        if (intent == null || intent!!.extras == null) {
            finish()
        } else {
            // The launch extras become the arguments of the first fragment, and the same Bundle is
            // passed on as each step's arguments. Identities load after the first step is shown,
            // but before any value-entry step reads the map.
            initSteps(intent!!.extras)
            loadIdentities()
        }
    }

    private fun loadIdentities() {
        val identities = ServiceLocator.appGraph.core().identityStore().identities()
        for (identity: Identity in identities) {
            mergeIdentityFields(identity.fields())
        }
    }

    /**
     * Known keys gain only values not already present. New keys copy their whole list as it is,
     * except "username", "profile_url", "title" and "company". Those four are never added, so they
     * are always left out. Example: identity A has email [a], identity B has email [a, b]; the
     * result is email [a, b].
     */
    private fun mergeIdentityFields(fields: Map<String, List<IdentityField>>) {
        for ((key, value) in fields.entries) {
            if (identityFields.containsKey(key)) {
                for (field in value) {
                    val knownFields = identityFields[key]!!
                    if (!containsIdentityValue(field, knownFields)) {
                        identityFields[key]!!.add(field)
                    }
                }
            } else {
                if (!key.equals("username") && !key.equals("profile_url")) {
                    if (!key.equals("title") && !key.equals("company")) {
                        var list: MutableList<IdentityField> = arrayListOf()
                        list.addAll(value)
                        identityFields.put(key, list)
                    }
                }
            }
        }
    }

    /**
     * Compares by value() only, so two fields with equal values but other differences count as
     * duplicates.
     */
    private fun containsIdentityValue(field: IdentityField, knownFields: List<IdentityField>): Boolean {
        for (known: IdentityField in knownFields) {
            if (known.value()!!.equals(field.value())) {
                return true
            }
        }
        return false
    }

    private fun initSteps(bundle: Bundle?) {
        // Pushed in reverse so that SELECT_TYPE is shown first
        stepStack.add(Step.CONFIRM_VALUE)
        stepStack.add(Step.ENTER_VALUE)
        stepStack.add(Step.SELECT_TYPE)
        showStep(bundle)
    }

    /**
     * Only writes the draft keys to the log; it reads the bundle and changes nothing.
     */
    private fun logDraftBundle(bundle: Bundle): Unit {
        val type: String? = bundle.getString("field_type")
        val value: String? = bundle.getString("field_value")
        val subValue: String? = bundle.getString("field_sub_value")
        if (bundle.getSerializable("profile_key") != null) {
            val identity = bundle.getSerializable("profile_key") as Identity
            AppLogger.logger.log(LogTag.tag(), "Identity:" + identity)
        }
        AppLogger.logger.log(LogTag.tag(), "TYPE:" + type)
        AppLogger.logger.log(LogTag.tag(), "VALUE:" + value)
        AppLogger.logger.log(LogTag.tag(), "DESCRIPTION:" + subValue)
    }

    /**
     * Pops exactly one step per call; when the stack is empty the call does nothing. With the
     * initial stack, the first call shows SELECT_TYPE, the next shows ENTER_VALUE, and the third
     * shows CONFIRM_VALUE.
     */
    private fun showStep(bundle: Bundle?) {
        AppLogger.logger.log(LogTag.tag(), "showStep:" + stepStack.empty())
        if (!stepStack.empty()) {
            val step = stepStack.pop()
            AppLogger.logger.log(LogTag.tag(), "step:" + step)
            logDraftBundle(bundle!!)
            when (step) {
                AddFieldActivity.Step.SELECT_TYPE -> showSelectTypeStep(bundle)
                AddFieldActivity.Step.ENTER_VALUE -> showEnterValueStep(bundle)
                AddFieldActivity.Step.CONFIRM_VALUE -> showConfirmStep(bundle)
            }
        }
    }

    /**
     * setContentView must run before findCachedView, or the app bar lookup would find nothing.
     */
    override fun setupViews() {
        super.setupViews()
        setContentView(R.layout.create_identity_main)
        setSupportActionBar((findCachedView(R.id.appBar) as OldHelloAppBarLayout).toolbar)
        setupToolbarClose()
    }

    /**
     * This is the toolbar for the first step: its left icon closes the whole activity instead of
     * going back one step.
     */
    private fun setupToolbarClose() {
        supportActionBar!!.b()
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setToolbarBackground(R.color.colorPrimary)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterTextStyle(R.style.ToolbarCenterTextViewShareIdentityStyle)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterText(getString(R.string.add_info))
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftImageRes(R.drawable.ic_back_white)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftIconListener {
            finish()
        }
    }

    /**
     * This variant's left icon goes back one step, and it also hides the right image.
     */
    private fun setupToolbarBackRefresh() {
        supportActionBar!!.b()
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setToolbarBackground(R.color.colorPrimary)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterTextStyle(R.style.ToolbarCenterTextViewShareIdentityStyle)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterText(getString(R.string.add_info))
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftImageRes(R.drawable.ic_back_white)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftIconListener {
            onBackPressed()
        }
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).hideRightImage()
    }

    /**
     * Like setupToolbarBackRefresh, but it leaves the right image as it is.
     */
    private fun setupToolbarBack() {
        supportActionBar!!.b()
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setToolbarBackground(R.color.colorPrimary)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterTextStyle(R.style.ToolbarCenterTextViewShareIdentityStyle)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setCenterText(getString(R.string.add_info))
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftImageRes(R.drawable.ic_back_white)
        (findCachedView(R.id.appBar) as OldHelloAppBarLayout).setLeftIconListener {
            onBackPressed()
        }
    }

    /**
     * The step being left is pushed back before the fragment is popped, so the next forward result
     * shows it again. Example: backing out of confirm pushes CONFIRM_VALUE, so the next action
     * code 11 shows confirm again. When no fragments remain, the activity closes.
     */
    override fun onBackPressed() {
        if (isFragmentShown("add_info_add_field_fragment")) {
            stepStack.push(Step.ENTER_VALUE)
        }
        if (isFragmentShown("add_info_confirm_field_fragment")) {
            stepStack.push(Step.CONFIRM_VALUE)
            setupToolbarBackRefresh()
        }
        super.onBackPressed()
        if (fragmentCount() == 0) {
            finish()
        }
    }

    /**
     * Does nothing unless the confirm fragment is both found and shown. The draft is built from
     * that fragment's bundle, and type, value and sub value must all be present. Attaching an
     * identity is optional.
     */
    private fun saveField() {
        AppLogger.logger.log("AddFieldActivity", "saveField")
        val fragment: Fragment? = findFragment("add_info_confirm_field_fragment")

        if (isFragmentShown("add_info_confirm_field_fragment") && fragment != null) {
            val bundle = (fragment as ConfirmFieldFragment).fieldBundle()
            logDraftBundle(bundle!!);
            val draft = FieldDraft()
            draft.subValue = bundle.getString("field_sub_value")!!
            draft.type = bundle.getString("field_type")!!
            draft.value = bundle.getString("field_value")!!
            if (bundle.getSerializable("profile_key") != null) {
                AppLogger.logger.log("AddFieldActivity", "saveField with Identity")
                draft.identity = bundle.getSerializable("profile_key") as Identity
            }
            // The activity closes only after the draft is handed to the store.
            ServiceLocator.appGraph.core().draftStore().save(draft)
            finish()
        }
    }

    private fun showSelectTypeStep(bundle: Bundle?) {
        val fragment = SelectTypeFragment()
        fragment.arguments = bundle
        replaceFragment(R.id.create_identity_container, fragment, "add_info_select_type_fragment", null, false)
    }

    /**
     * The suggestions are the merged values for the chosen type. They are null when there is no
     * type or no stored values for it.
     */
    private fun showEnterValueStep(bundle: Bundle?) {
        val fragment = EnterValueFragment()
        fragment.arguments = bundle
        val type = bundle?.getString("field_type")
        // Passes the list held in the map itself, so any change made to it would also show up in
        // identityFields.
        fragment.setIdentityValues(type?.let { identityFields[it] })
        replaceFragment(R.id.create_identity_container, fragment, "add_info_add_field_fragment", null, false)
        setupToolbarBackRefresh()
    }

    private fun showConfirmStep(bundle: Bundle?) {
        val fragment = ConfirmFieldFragment()
        fragment.arguments = bundle
        replaceFragment(R.id.create_identity_container, fragment, "add_info_confirm_field_fragment", null, false)
        setupToolbarBack()
    }

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The cache is created on first use. A lookup that returns null is stored as null and
     * therefore searched again on each later call.
     */
    override fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var view = viewCache!!.get(viewId)
        if (view == null) {
            view = findViewById(viewId)
            viewCache!!.put(viewId, view)
        }
        return view
    }

}
