package app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.util.Linkify
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zennerel.common.Commons
import com.zennerel.music_player.R

abstract class AppLinks {
    companion object {
        fun openStorePage(activity: Activity) {
            val appPackageName = activity.packageName
            // The market: scheme reaches an installed store app first. If none handles it, the
            // same listing is tried as a web URL, and the toast appears only if that also fails.
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: android.content.ActivityNotFoundException) {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                } catch (e: android.content.ActivityNotFoundException) {
                    Commons.showToast(
                        activity,
                        activity.applicationContext.getString(R.string.noActivityFound)
                    )
                }
            }
        }

        fun sendContactEmail(activity: Activity) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:") // only email apps should handle this
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                Intent.EXTRA_EMAIL, arrayOf("contact@app.example")
            )
            // The template's {0} is replaced with the app name, so an app named X gets the subject
            // "X - Contact Us".
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "{0} - Contact Us"
                    .replace("{0}", activity.getString(R.string.app_name))
            )

            try {
                activity.startActivity(intent)
            } catch (ex: android.content.ActivityNotFoundException) {
                Commons.showToast(
                    activity,
                    activity.getString(R.string.noActivityFound)
                )
            }
        }

        fun showPrivacyPolicy(activity: Activity) {
            val privacyAndCopyrightsMessage =
                SpannableString(activity.getString(R.string.privacyPolicyAndCopyrights))
            // Linkify.ALL turns web addresses, email addresses and phone numbers in the text into
            // link spans. They become tappable only after the movement method is set below.
            Linkify.addLinks(privacyAndCopyrightsMessage, Linkify.ALL)
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(privacyAndCopyrightsMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.cancelRecording) { dialog, which ->
                    doNothing(
                        dialog,
                        which
                    )
                }
            val dialog = builder.create()
            dialog.setTitle(R.string.privacyPolicyAndCopyrightsTitle)
            dialog.show()

            // The message view is looked up after show(), once the dialog has built its views. The
            // cast throws if no such view is found.
            val dataText = dialog.findViewById<TextView>(android.R.id.message) as TextView
            dataText.textSize = 14f
            dataText.movementMethod = LinkMovementMethod.getInstance()
        }

        private fun doNothing(dialog: DialogInterface, which: Int) {

        }

    }
}
