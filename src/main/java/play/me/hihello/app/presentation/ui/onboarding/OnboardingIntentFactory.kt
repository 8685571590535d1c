package play.me.hihello.app.presentation.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel

/** Onboarding for [user]; [link] is the link the app was opened with, if any (onboarding exchanges with its card). */
object OnboardingIntentFactory {
    operator fun invoke(context: Context, user: OnboardingUserModel, link: Uri?): Intent =
        Intent(context, OnboardingActivity::class.java).putExtra("Extra:UserModel", user).setData(link)
}
