/*
 * Records the screen with microphone audio through the HBRecorder library, driven from a record
 * button in the host activity. startRecording checks for a microphone, may first show an
 * explanatory dialog, then requests screen-capture consent through an activity-result launcher. On
 * consent, that callback starts the recorder, sets isRecording and makes the button blink. The
 * library's listener callbacks then show an indefinite snackbar on start, and on completion or
 * error reset state through onFinishRecording. Completion also passes the saved file to the
 * notification helper. The launcher is registered in the constructor, so the object must be
 * created while the activity is still being set up.
 */
package com.zennerel.core.sceen_recorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.sceen_recorder.interfaces.ScreenRecorder
import com.zennerel.core.sceen_recorder.notificaions.NotificationExecutor
import com.example.awesomedialog.AwesomeDialog
import com.example.awesomedialog.body
import com.example.awesomedialog.icon
import com.example.awesomedialog.onNegative
import com.example.awesomedialog.onPositive
import com.example.awesomedialog.title
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener
import java.io.File

/**
 * context is cast to Activity and AppCompatActivity further down, so passing anything else fails
 * with a ClassCastException.
 */
class WexScreenRecorder(
    private val context: Context,
    private val activity: Activity,
    private val recordingButton: ImageButton
) : ScreenRecorder, HBRecorderListener {
    private val TAG = "WexScreenRecorder"
    private val animation = Animations()
    private var snackAd: Snackbar? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private val notificationExecutor = NotificationExecutor(context)
    private val localStorage = LocalStorage()
    private val hbRecorder = HBRecorder(context, this)
    /**
     * Becomes true only after consent is granted and recording is launched, and every finishing
     * path sets it back to false.
     */
    var isRecording = false

    init {
        hbRecorder.enableCustomSettings()
        // Microphone audio is requested here, which is why startRecording stops early on devices
        // without a microphone.
        hbRecorder.setAudioSource("MIC")
        hbRecorder.setNotificationTitle("")
        hbRecorder.setNotificationDescription("")
        hbRecorder.setMaxDuration(30)
        isRecording = false //for sanity

    }

    override fun startRecording() {
        if (!deviceHasMic()) {
            Commons.showToast(context, context.getString(R.string.errorForScreenRecording))
            return
        }
        // When the stored preference asks for the dialog, the consent request waits for the
        // positive button. Cancelling leaves the recorder idle with isRecording still false.
        if (localStorage.getShowRecordingDialog(context)) {
            AwesomeDialog.build(context as Activity)
                .title(context.getString(R.string.recordDialogTitle))
                .body(context.getString(R.string.recordDialogDesc))
                .onPositive(context.getString(R.string.letsRecord)) {
                    mediaProjectionManager =
                        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    val permissionIntent = mediaProjectionManager!!.createScreenCaptureIntent()
                    startForResult.launch(permissionIntent)
                }
                .onNegative(context.getString(R.string.cancelRecording)) {
                    //nothing to do
                }
        } else {
            mediaProjectionManager =
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val permissionIntent = mediaProjectionManager!!.createScreenCaptureIntent()
            // The outcome of this request arrives in the startForResult callback, not here.
            startForResult.launch(permissionIntent)
        }
    }

    override fun stopRecording() {
        hbRecorder.stopScreenRecording()
        onFinishRecording()
    }

    /**
     * Registered as a property initializer because the Activity Result API rejects registration
     * once the activity has reached STARTED. It receives the outcome of the system's
     * screen-capture consent screen.
     */
    private val startForResult =
        (context as AppCompatActivity).registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The library needs the consent result code and data intent to open the media
                // projection.
                hbRecorder.startScreenRecording(result.data, result.resultCode, activity)
                isRecording = true
                animation.blinkAnimationFT(1f, 0.1f, 1000, recordingButton)
            } else {
                // Refused or cancelled consent runs the same cleanup as a finished recording.
                onFinishRecording()
            }
        }


    override fun HBRecorderOnStart() {
        Log.d(TAG, "Recording started!")
        showAdSnackForMyPlayer()
    }

    override fun HBRecorderOnComplete() {
        Log.d(TAG, "Recording finished!")
        AwesomeDialog.build(context as Activity)
            .title(context.getString(R.string.recordDialogTitle))
            .body(context.getString(R.string.recordingShortVideoEnded))
            .icon(R.drawable.ic_launcher_transparent)
            .onNegative(context.getString(R.string.finishedRecording)) {
                //nothing to do
            }
        // Resets the flag, animation and snackbar before the file check, so the UI recovers even
        // when the library reports no file path.
        onFinishRecording()
        if (hbRecorder.filePath != null)
            notificationExecutor.addToGalleryAndShowNotification(File(hbRecorder.filePath))
    }

    override fun HBRecorderOnError(errorCode: Int, reason: String?) {
        onFinishRecording()
        Log.d(TAG, "Recording had an error! Code: $errorCode and $reason")
    }


    /**
     * Shared reset for stop, completion, error and refused consent. Because of the ?. on snackAd,
     * it does nothing to the snackbar when none was shown, so calling it again just repeats the
     * reset.
     */
    private fun onFinishRecording() {
        isRecording = false
        animation.cancelAlphaAnimation()
        snackAd?.dismiss()
    }

    private fun showAdSnackForMyPlayer() {
        // Indefinite length keeps the snackbar visible for the whole recording until
        // onFinishRecording dismisses it.
        snackAd = Snackbar.make(
            recordingButton,
            context.getString(R.string.snackAdMessage),
            LENGTH_INDEFINITE
        ).setBackgroundTint(
            ContextCompat.getColor(context, R.color.application_color)
        )
            .setTextColor(Color.WHITE)
        val snackBarView = snackAd!!.view
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.gravity = Gravity.CENTER_HORIZONTAL
        // textAlignment exists only from API 17, so older devices rely on the gravity set just
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        snackAd!!.show()
    }

    private fun deviceHasMic(): Boolean {
        // Checked up front because the recorder is configured for microphone audio.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }
}
