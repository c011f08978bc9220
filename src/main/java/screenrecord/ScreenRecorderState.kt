/*
 * Runs a screen-recording flow in which one companion object holds every piece of recorder state
 * for the whole process and also serves as the HBRecorder listener. registerLauncher must run
 * first, because it stores the context that later calls read with non-null assertions.
 * startRecording either shows an intro dialog or launches the system capture-permission intent
 * directly. The permission result comes back through onScreenCaptureResult, which starts
 * recording. The listener callbacks then show a snackbar on start, and on completion or error they
 * stop the blinking button and dismiss the snackbar; releaseRecorder drops all references.
 */
package screenrecord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.text.SpannableString
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.music_player.R
import com.google.android.material.snackbar.Snackbar
import java.io.File
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener
import com.zennerel.common.Commons
import com.zennerel.common.Const
import recording.notify.NotificationHandler

abstract class ScreenRecorderState {

    /**
     * Because the companion implements HBRecorderListener, the `this` passed to HBRecorder in
     * initRecorder is this object, so every recorder event lands here.
     */
    companion object RecorderController : HBRecorderListener {
        private var mediaProjectionManager: MediaProjectionManager? = null
        private var recorder: HBRecorder? = null
        private var screenCaptureLauncher: ActivityResultLauncher<Intent>? = null
        private var recordButton: ImageButton? = null
        private var snackbar: Snackbar? = null
        private var appContext: Context? = null
        private var alphaAnimation: AlphaAnimation? = null
        private var videoSaver: NotificationHandler? = null
        /**
         * Set to true only after a successful capture result, and set back to false on finish,
         * error, stop or release.
         */
        private var recordingActive: Boolean = false

        /**
         * Throws ClassCastException if the context is not an AppCompatActivity. Under the AndroidX
         * rule, registration must happen before that activity reaches STARTED.
         */
        fun registerLauncher(context: Context) {
            screenCaptureLauncher =
                (context as AppCompatActivity).registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    onScreenCaptureResult(result)
                }
            appContext = context
        }

        /**
         * Clears the flag and stops the blink loop before dropping the references, so no animation
         * listener keeps running against a released view. registerLauncher and initRecorder must
         * run again before the next use.
         */
        fun releaseRecorder() {
            setRecordingFlag(false)
            cancelAnimation()

            alphaAnimation = null
            screenCaptureLauncher = null
            recordButton = null
            videoSaver = null
            recorder = null
            mediaProjectionManager = null
            snackbar = null
            appContext = null
        }

        /**
         * Each object is built only while its field is null, so later calls with a different
         * context keep the first recorder and handler.
         */
        fun initRecorder(context: Context) {
            if (recorder == null) {
                recorder = HBRecorder(context, this)
                recorder!!.enableCustomSettings()
                recorder!!.setAudioSource(Const.MIC)
                recorder!!.setNotificationTitle("")
                recorder!!.setNotificationDescription("")
                recorder!!.setMaxDuration(30)
            }

            if (videoSaver == null) {
                videoSaver = NotificationHandler(context)
            }
        }

        /**
         * Without a microphone, this shows a toast and returns before anything is initialized.
         * Only the dialog path starts the blink, through startScreenCapture; the direct path
         * launches without it.
         */
        fun startRecording(recordingButton: ImageButton) {
            if (!hasMicrophone()) {
                Commons.showToast(
                    appContext!!,
                    appContext!!.getString(R.string.errorForScreenRecording),
                    duration = 4000
                )
                return
            }
            initRecorder(appContext!!)
            this.recordButton = recordingButton

            // The dialog needs an Activity, so appContext is cast here and throws if it holds any
            // other Context.
            if (LocalStorage.isShowRecordingDialog(appContext!!)) {
                val parent = appContext as Activity
                val message = parent.getString(R.string.recordDialogDesc)

                val spannableMessage = SpannableString(message)
                val builder = AlertDialog.Builder(parent)

                builder.setMessage(spannableMessage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.letsRecord) { _, _ -> startScreenCapture(recordingButton) }

                val dialog = builder.create()
                dialog.setTitle(R.string.recordDialogTitle)
                dialog.show()

                // The message view exists only after show(), which is why the text size is set
                // after the dialog is displayed.
                val textView = dialog.findViewById<TextView>(android.R.id.message)
                textView!!.textSize = 14f
            } else {
                mediaProjectionManager = appContext!!.getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE
                ) as MediaProjectionManager

                val intent = mediaProjectionManager!!.createScreenCaptureIntent()
                // If registerLauncher never ran, the launcher is null and the launch is silently
                // skipped. Otherwise the user's answer arrives in onScreenCaptureResult.
                screenCaptureLauncher?.launch(intent)
            }
        }

        /**
         * Does nothing while the recorder is null. finishRecordingUi runs here and again in
         * HBRecorderOnComplete, and repeating it only re-clears the flag, cancels and dismisses.
         */
        fun stopRecording() {
            Log.d("WexScreenRecorder", "Stopping recording!")
            if (recorder != null) {
                recorder!!.stopScreenRecording()
                finishRecordingUi()
            }
        }

        /**
         * Drops the button and animation only when no recording is active, so a running blink
         * keeps its view.
         */
        fun resetIfIdle() {
            if (!isRecordingActive) {
                cancelAnimation()

                recordButton = null
                alphaAnimation = null
            }
        }

        val isRecordingActive: Boolean
            get() = recordingActive

        /**
         * Rebinds a new button, for example after the view is recreated, and restarts the blink if
         * recording is in progress: alpha goes from 1.0 to 0.1 over 1000 ms, then back.
         */
        fun toggleRecording(recordingButton: ImageButton) {
            this.recordButton = recordingButton

            if (isRecordingActive) {
                fadeInView(1.0f, .1f, 1000, recordingButton)
            }
        }

        // Listener
        override fun HBRecorderOnStart() {
            // The snackbar is anchored to the button, so it is skipped when none is bound.
            Log.d("WexScreenRecorder", "Recording started!")
            if (recordButton != null) {
                showRecordingSnackbar(recordButton!!)
            }
        }

        override fun HBRecorderOnPause() {
            Log.d("WexScreenRecorder", "Recording HBRecorderOnPause!")
        }

        override fun HBRecorderOnResume() {
            Log.d("WexScreenRecorder", "Recording HBRecorderOnResume!")
        }

        /**
         * Errors get the same UI teardown as completion but show no dialog and send no
         * notification.
         */
        override fun HBRecorderOnError(errorCode: Int, reason: String?) {
            finishRecordingUi()
            Log.d("WexScreenRecorder", "Recording had an error! Code: $errorCode and $reason")
        }

        override fun HBRecorderOnComplete() {
            Log.d("WexScreenRecorder", "Recording finished!")
            // The nullable cast yields null after releaseRecorder, which skips the dialog; a
            // non-Activity context would still throw.
            val parent = appContext as Activity?
            if (parent != null) {
                val message = parent.getString(R.string.recordingShortVideoEnded)

                val spannableMessage = SpannableString(message)
                val builder = AlertDialog.Builder(parent)

                builder.setMessage(spannableMessage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.finishedRecording) { _, _ -> }

                val dialog = builder.create()
                dialog.setTitle(R.string.recordDialogTitle)
                dialog.show()

                val textView = dialog.findViewById<TextView>(android.R.id.message)
                textView!!.textSize = 14f
            }
            finishRecordingUi()

            // The saved-file notification is sent only when the recorder reports a non-null value
            // from filePath.
            if (recorder?.filePath != null) {
                if (videoSaver != null) {
                    videoSaver!!.notifyRecordingSaved(File(recorder!!.filePath))
                }
            }
        }

        // Fades the view and, once done, fades it back; the two loop until cancelled.
        private fun fadeInView(fromAlpha: Float, toAlpha: Float, dur: Int, view: View) {
            alphaAnimation = AlphaAnimation(fromAlpha, toAlpha)
            alphaAnimation!!.duration = dur.toLong()

            view.animation = alphaAnimation
            view.startAnimation(alphaAnimation)
            // The listener is attached after startAnimation but still receives the end event,
            // which chains into the reverse fade.
            alphaAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    fadeOutView(toAlpha, fromAlpha, dur, view)
                }
            })
        }

        /**
         * Mirrors fadeInView with the alphas swapped. Tracing the calls: fadeIn(1.0, 0.1) ends and
         * calls fadeOut(0.1, 1.0), which ends and calls fadeIn(1.0, 0.1), and so on. Each step
         * replaces alphaAnimation, so cancelAnimation always reaches the current phase.
         */
        private fun fadeOutView(fromAlpha: Float, toAlpha: Float, dur: Int, view: View) {
            alphaAnimation = AlphaAnimation(fromAlpha, toAlpha)
            alphaAnimation!!.duration = dur.toLong()

            view.animation = alphaAnimation
            view.startAnimation(alphaAnimation)
            alphaAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    fadeInView(toAlpha, fromAlpha, dur, view)
                }
            })
        }

        /**
         * The listener is removed first because cancel() reports an end event, and that event
         * would otherwise start the next fade and keep the loop alive.
         */
        private fun cancelAnimation() {
            if (alphaAnimation != null) {
                alphaAnimation!!.setAnimationListener(null)
                alphaAnimation!!.cancel()
            }
        }

        private fun hasMicrophone(): Boolean {
            return appContext!!.packageManager
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        }

        /**
         * Can be called repeatedly: every step either assigns a constant or acts only when its
         * target exists.
         */
        private fun finishRecordingUi() {
            Log.d("WexScreenRecorder", "Recording finished!")
            setRecordingFlag(false)
            cancelAnimation()

            if (snackbar != null) {
                snackbar!!.dismiss()
            }
        }

        /**
         * A denied or dismissed permission prompt returns a result code other than RESULT_OK, so
         * the blink started in startScreenCapture is cancelled here. The same happens when no
         * recorder exists.
         */
        private fun onScreenCaptureResult(result: ActivityResult) {
            if (recorder != null && result.resultCode == Activity.RESULT_OK) {
                if (recorder != null) {
                    recorder!!.startScreenRecording(result.data, result.resultCode)
                }
                setRecordingFlag(true)
            } else {
                finishRecordingUi()
            }
        }

        /**
         * Public so callers can clear the flag, but it only changes the flag: it neither stops the
         * recorder nor touches the UI.
         */
        fun setRecordingFlag(state: Boolean) {
            recordingActive = state
        }

        /**
         * LENGTH_INDEFINITE keeps the snackbar visible until finishRecordingUi dismisses it.
         */
        private fun showRecordingSnackbar(recordingButton: ImageButton) {
            snackbar = Snackbar.make(
                recordingButton,
                appContext!!.getString(R.string.snackAdMessage),
                Snackbar.LENGTH_INDEFINITE
            )
                .setBackgroundTint(
                    ContextCompat.getColor(
                        appContext!!,
                        R.color.application_color
                    )
                )
                .setTextColor(Color.WHITE)

            val view = snackbar!!.view
            // Uses the Material snackbar's own text view id to center the message horizontally.
            val textView = view.findViewById<TextView>(R.id.snackbar_text)
            textView!!.gravity = Gravity.CENTER_HORIZONTAL
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

            snackbar!!.show()
        }

        /**
         * Starts the blink immediately, before the user answers the permission prompt. If the
         * answer is negative, onScreenCaptureResult cancels it.
         */
        private fun startScreenCapture(recordingButton: ImageButton) {
            mediaProjectionManager = appContext!!.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE
            ) as MediaProjectionManager

            val intent = mediaProjectionManager!!.createScreenCaptureIntent()
            screenCaptureLauncher?.launch(intent)
            fadeInView(1.0f, .1f, 1000, recordingButton)
        }
    }
}
