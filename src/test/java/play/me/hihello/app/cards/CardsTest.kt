/*
 * Drives the cards tab, the swipe screen, the edit screen and the colour screen against the local
 * server that ServerRule starts. Data goes in through repositories with server.add, screens are
 * launched with Robolectric, and results are read from the server's stored account (server.cards,
 * sorted by order) or from the views after server.until has run the screens until a condition
 * holds. Activities the screens start are caught by the shadow application or activity, and their
 * results are handed back with receiveResult. Each test follows the same order: sign up, add
 * cards, launch main, then act.
 */
package play.me.hihello.app.cards

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.api.identity.CardDataModel.Details.Avatar
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.presentation.ui.cards.color.CardColorActivity
import play.me.hihello.app.presentation.ui.cards.color.ColorPickerIntents
import play.me.hihello.app.presentation.ui.cards.edit.CardEditActivity
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.type

@RunWith(RobolectricTestRunner::class)
class CardsTest {

    @get:Rule
    val server = ServerRule()

    /**
     * The Application supplies colours, strings, the cache folder and the shadow that records
     * started activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theCardsTabShowsTheCardsInOrderReloadsSavesAMoveAndActsOnACard() {
        val uid = server.signUp().uid
        listOf("Work", "Home", "Club").forEachIndexed { i, name -> server.add(card(name, i)) }
        val main = server.main("Work", "Home", "Club")

        // Side is added after the list has loaded, so it can only show up through a reload.
        server.add(card("Side", 3))
        // The layout's private mListener field is read by reflection and called directly, as a
        // pull-down would.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshCards)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        server.until { main.names == listOf("Work", "Home", "Club", "Side") }

        // Work dragged past Home and Club: the server keeps the new order.
        (main.findViewById<RecyclerView>(R.id.cardsRecyclerView)!!.adapter as ContactGroupsItemBinder.Movable).run {
            // moveItem(0, 1) then moveItem(1, 2) carries Work from index 0 to 2; onMoveFinished
            // sends the order, and the server's cards, sorted by order, read Home, Club, Work,
            // Side.
            moveItem(0, 1)
            moveItem(1, 2)
            onMoveFinished()
        }
        server.until { server.cards(uid).map { it.name } == listOf("Home", "Club", "Work", "Side") }

        // A long click on the first row, Home by now, opens a dialog whose first three items are
        // Edit, Open and Share.
        main.findViewById<RecyclerView>(R.id.cardsRecyclerView)!!.getChildAt(0).performLongClick()
        idle()
        assertEquals(listOf("Edit", "Open", "Share"), (0 until 3).map { dialog().listView.adapter.getItem(it).toString() })

        // The main screen's card events reach the list.
        main.viewModel.deletedCards().add(server.cards(uid)[0].id!!)
        // The deletion removes Home (index 0), and the created event carries Club's id with the
        // name Team, so the list reads Team, Work, Side: Team takes Club's place and no fourth row
        // is added.
        main.viewModel.createdCards().add(card("Club", 0).copy(id = server.cards(uid)[1].id!!, identityName = "Team"))
        server.until { main.names == listOf("Team", "Work", "Side") }
    }

    @Test
    fun aCardOpensInTheSwipeScreenWhoseDetailsUseItsFieldsAndVideo() {
        val uid = server.signUp().uid
        val youtube = "https://www.youtube.com/watch?v=abc"
        // Work has one field of each kind: a phone, an email, an address, a YouTube address and a
        // note.
        server.add(card("Work", 0, 0, listOf(CardModel.Phone("+15551234567", "", "cell")), listOf(CardModel.Email("ada@example.com", "work")),
            listOf(CardModel.Address("1 Main St", "home")), listOf(CardModel.Url(youtube, "", "")), listOf(CardModel.Note("Hello"))))
        // Home has colour 5, against Work's 0.
        val home = server.add(card("Home", 1, 5))
        // Home's stored copy is changed on the server to carry an avatar whose variants include an
        // mp4, so its details page has a video.
        server.backend.account(uid)!!.cards.replaceAll {
            if (it.id != home.id) it else it.copy(details = it.details.copy(avatar = Avatar("http://127.0.0.1:1/a.png", Avatar.Variants(null, null, "http://127.0.0.1:1/a.mp4"))))
        }
        val main = server.main("Work", "Home")
        server.openCard(main, 0, "Work")
        val share = main.findViewById<FloatingActionButton>(R.id.btnCardShare)!!
        // Colour 0 shows as tomato, both on the share button and behind the header.
        assertEquals(ContextCompat.getColor(app, R.color.tomato), share.backgroundTintList!!.defaultColor)
        assertEquals(ContextCompat.getColor(app, R.color.tomato), (main.page.findViewById<View>(R.id.imageAndVideoContainer)!!.background as ColorDrawable).color)
        assertEquals("Work", main.page.findViewById<TextView>(R.id.txtDisplayName)!!.text.toString())

        val rows = main.page.findViewById<LinearLayout>(R.id.cardFieldsContainer)!!
        // Each view is clicked in turn, and the activity it starts is recorded as "action data":
        // the phone row, its second icon, the email, the address, the url row and the YouTube
        // button.
        val opened = listOf(rows.getChildAt(0), rows.getChildAt(0).findViewById(R.id.imgCardField2)!!, rows.getChildAt(1), rows.getChildAt(2),
            rows.getChildAt(3), main.page.findViewById(R.id.btnOpenYoutubeLink)!!).map {
            it.performClick()
            shadowOf(app).nextStartedActivity.let { intent -> intent.action + " " + intent.dataString }
        }
        // The address is percent-encoded into a geo query, and both the url row and the button
        // open the same YouTube address.
        assertEquals(listOf("android.intent.action.DIAL tel:+15551234567", "android.intent.action.SENDTO smsto:+15551234567",
            "android.intent.action.SENDTO mailto:ada@example.com", "android.intent.action.VIEW geo:0,0?q=1%20Main%20St",
            "android.intent.action.VIEW $youtube", "android.intent.action.VIEW $youtube"), opened)
        // The note row starts nothing.
        rows.getChildAt(4).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        // Paging to index 1 shows Home: the title, the sky share colour, the view model's card and
        // a player on the video view all follow.
        main.findViewById<ViewPager>(R.id.cardSwipeViewPager)!!.currentItem = 1
        server.until { main.supportActionBar?.title == "Home" && main.page.findViewById<View>(R.id.cardDetailsVideo)!!.isShown }
        assertEquals(ContextCompat.getColor(app, R.color.sky), share.backgroundTintList!!.defaultColor)
        assertEquals("Home", main.viewModel.card?.identityName)
        assertNotNull(main.page.findViewById<PlayerView>(R.id.cardDetailsVideo)!!.player)
    }

    @Test
    fun addMakesTheCardOnTheServerAndTheListShowsIt() {
        val uid = server.signUp().uid
        server.add(card("Work", 0))
        val main = server.main("Work")
        shadowOf(main).clickMenuItem(R.id.action_add_card)
        val (edit, request) = server.editScreen(main)
        edit.type(R.id.edtIdentityName, "Side")
        // btnNameFields is clicked before the first name is typed into edtFirstName.
        edit.click(R.id.btnNameFields)
        edit.type(R.id.edtFirstName, "Ada")
        shadowOf(edit).clickMenuItem(R.id.action_edit_save)
        // returnResult waits for the edit screen to finish, then passes its result code and intent
        // to main.
        server.returnResult(main, edit, request)
        assertEquals(CardEditActivity.ResultType.CREATED, shadowOf(edit).resultIntent.getSerializableExtra("extra:card_edit_result"))
        // server.cards sorts by order, so the new card sits ahead of Work.
        assertEquals(listOf("Side", "Work"), server.cards(uid).map { it.name })
        server.until { main.names == listOf("Side", "Work") }
    }

    @Test
    fun anEditedCardIsSavedOnTheServerAndShownOnTheSwipeScreen() {
        val uid = server.signUp().uid
        // Work starts with one phone field.
        server.add(card("Work", 0, phones = listOf(CardModel.Phone("+15551234567", "", null))))
        val main = server.main("Work")
        server.openCard(main, 0, "Work")
        shadowOf(main).clickMenuItem(R.id.action_edit_card)
        val (edit, request) = server.editScreen(main)

        edit.type(R.id.edtIdentityName, "Office")
        edit.click(R.id.btnNameFields)
        edit.type(R.id.edtLastName, "Lovelace")
        edit.click(R.id.btnNameFields)
        // The full name joins the given name that card() set to "Work" with the typed last name.
        assertEquals("Work Lovelace", edit.findViewById<TextView>(R.id.txtFullName)!!.text.toString())
        edit.type(R.id.edtCompany, "Engines")
        // The swatch at index 3 is picked, and it is saved as colour 3.
        edit.findViewById<RecyclerView>(R.id.cardEditColorPicker)!!.getChildAt(3).performClick()

        // A field: its type, then its text, which must be valid to add.
        edit.click(R.id.btnAddField)
        // The type list is awaited until it has at least two rows; the row at index 1 is the type
        // whose text here is an email.
        server.until { edit.findViewById<RecyclerView>(R.id.fieldTypeRecyclerView)?.childCount ?: 0 > 1 }
        edit.findViewById<RecyclerView>(R.id.fieldTypeRecyclerView)!!.getChildAt(1).performClick()
        server.until { edit.findViewById<View>(R.id.btnFieldAdd) != null }
        edit.type(R.id.txtFieldEditText, "ada@")
        // "ada@" keeps the add button off, the same text FieldType.EMAIL refuses.
        assertFalse(edit.findViewById<View>(R.id.btnFieldAdd)!!.isEnabled)
        edit.type(R.id.txtFieldEditText, "ada@example.com")
        edit.click(R.id.btnFieldAdd)
        // Two rows: the phone and the new email.
        server.until { edit.findViewById<LinearLayout>(R.id.cardEditFieldsContainer)?.childCount == 2 }

        val rows = edit.findViewById<LinearLayout>(R.id.cardEditFieldsContainer)!!
        // the number typed into the focused row stays when the focus moves on
        val phone = rows.getChildAt(0).findViewById<EditText>(R.id.edtFieldItemTitle)!!
        phone.requestFocus()
        phone.setText("+15557654321")
        edit.findViewById<EditText>(R.id.edtCompany)!!.requestFocus()
        assertEquals("+15557654321", phone.text.toString())
        // Deleting row 1 takes the email out again, so the saved card has no emails.
        rows.getChildAt(1).findViewById<View>(R.id.imgDeleteFieldItem)!!.performClick()
        idle()
        shadowOf(edit).clickMenuItem(R.id.action_edit_save)
        server.returnResult(main, edit, request)

        val saved = server.cards(uid).single()
        assertEquals(listOf("Office", "Lovelace", "Engines", "3"),
            listOf(saved.name, saved.details.name?.family, saved.details.company?.name, saved.color.toString()))
        // The number typed into the focused row is the one saved, not the original.
        assertEquals(listOf("+15557654321"), saved.details.phones.map { it.e164 })
        assertTrue(saved.details.emails.isEmpty())
        // The swipe screen's title follows the new name.
        server.until { main.supportActionBar?.title == "Office" }
    }

    /**
     * Native graphics makes the PNG encode and decode with real pixels, so the cropped image's
     * width and height can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePhotoIsCroppedSquareAndUploadedAndTheLogoPickedAndRemoved() {
        server.signUp()
        val main = server.main()
        shadowOf(main).clickMenuItem(R.id.action_add_card)
        val (edit, _) = server.editScreen(main)
        // A 40 by 20 picture is not square, so a square output shows the crop took effect.
        val picture = File(app.cacheDir, "picture.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        edit.click(R.id.imgIdentityPhoto)
        val chooser = shadowOf(edit).nextStartedActivityForResult
        // Tapping the photo starts a chooser with request code 1.
        assertEquals(1, chooser.requestCode)
        // Answering the chooser with the picture's file address leads the edit screen to start the
        // crop screen.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(edit).nextStartedActivityForResult.intent
        // UCropActivity is only created, and whatever result it holds is handed back as the crop's
        // result.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).create().get()
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // Once the card has an avatar, the crop output file is decoded and must be square.
        server.until { edit.viewModel.cardLiveData().value?.avatar != null }
        BitmapFactory.decodeFile(UCrop.getOutput(crop)!!.path).run { assertEquals(width, height) }

        edit.click(R.id.imgLogo)
        // Item 0 of the logo dialog starts the gallery, and item 1 later removes the logo again.
        dialog().listView.performItemClick(null, 0, 0)
        val gallery = shadowOf(edit).nextStartedActivityForResult
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        server.until { edit.viewModel.cardLiveData().value?.logo != null }
        edit.click(R.id.imgLogo)
        dialog().listView.performItemClick(null, 1, 1)
        assertNull(edit.viewModel.cardLiveData().value?.logo)
    }

    @Test
    fun aDeletedCardLeavesTheServerTheSwipeScreenAndTheList() {
        val uid = server.signUp().uid
        listOf("Work", "Home").forEachIndexed { i, name -> server.add(card(name, i)) }
        val main = server.main("Work", "Home")
        server.openCard(main, 0, "Work")
        shadowOf(main).clickMenuItem(R.id.action_edit_card)
        val (edit, request) = server.editScreen(main)
        shadowOf(edit).clickMenuItem(R.id.action_edit_options)
        // The options popup's first item is clicked through its listener, which leads to a
        // confirmation dialog.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(0)) }
        idle()
        // Confirming deletes the card and finishes the edit screen.
        dialog().click(android.content.DialogInterface.BUTTON_POSITIVE)
        server.returnResult(main, edit, request)
        assertEquals(listOf("Home"), server.cards(uid).map { it.name })
        // The main screen must leave the swipe screen for CardsFragment, and only Home remains.
        server.until { main.screen.javaClass.simpleName == "CardsFragment" && main.names == listOf("Home") }
    }

    @Test
    fun theColourScreenReturnsTheColourPicked() {
        // Opened with colour 4 chosen, only swatch 4 shows a drawable.
        val screen = launch(CardColorActivity::class.java, ColorPickerIntents.newIntent(app, 4))
        val colours = screen.findViewById<RecyclerView>(R.id.cardColorRecyclerView)!!
        idle()
        assertEquals(listOf(4), (0 until colours.childCount).filter { (colours.getChildAt(it) as ImageView).drawable != null })
        // Tapping swatch 7 finishes the screen and returns 7 under extra:color_edited_result.
        colours.getChildAt(7).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(7, shadowOf(screen).resultIntent.getIntExtra("extra:color_edited_result", -1))
    }
}
