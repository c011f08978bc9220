/*
 * Binds three auxiliary player buttons. One opens a menu item through MenuControls, one toggles
 * the window's keep screen on flag, and one starts or stops screen recording through
 * ScreenRecorderState. The keep awake state lives in a static field shared by all instances, so a
 * later bindButtons call reapplies it to the new button and window. The hosting context must be an
 * Activity, because the keep awake paths cast it to reach the window.
 */
package app.player.controls;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zennerel.music_player.R;

import com.zennerel.common.Commons;
import com.zennerel.common.animation.Animations;
import app.menu.MenuControls;
import screenrecord.ScreenRecorderState;

/**
 * PlayerButtonsControl wires up the auxiliary player buttons:
 * artist details, keeping the screen awake and the screen recording feature.
 */
public final class PlayerButtonsControl {
    /**
     * Static, so the choice outlives any instance. setKeepDeviceAwake changes it without touching
     * a window; the change takes effect at the next bindButtons call or click.
     */
    private static boolean keepDeviceAwake;

    public static final Companion Companion = new Companion();
    private final Context context;

    public PlayerButtonsControl(Context appContext) {
        this.context = appContext;
    }

    /**
     * Skips null views; otherwise runs an alpha animation from 0 to 1 on the view as click
     * feedback.
     */
    private final void animateClick(View view) {
        if (view != null) {
            new Animations().alphaAnimation(0, 1, 350L, view);
        }
    }

    /**
     * Forwards the click to MenuControls with item 1 and false.
     */
    private static final void onArtistDetailsClick(PlayerButtonsControl control, ImageButton buttonPlayerArtist, View it) {
        control.animateClick(buttonPlayerArtist);
        MenuControls.Companion.handleMenuItemClick(control.context, 1, false);
    }

    private static final void onKeepDeviceAwakeClick(PlayerButtonsControl control, ImageButton buttonPlayerKeepDeviceAwake, View it) {
        control.animateClick(buttonPlayerKeepDeviceAwake);

        // Both branches set the same icon; only the alpha, 1.0 when on and 0.4 when off, shows the
        // state.
        if (!keepDeviceAwake) {
            // Enable keep awake mode
            keepDeviceAwake = true;
            buttonPlayerKeepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp);
            buttonPlayerKeepDeviceAwake.setAlpha(1.0f);
            // Throws ClassCastException if the context given to the constructor is not an
            // Activity.
            Activity activity = (Activity)control.context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Commons.Companion.showToast(
                    control.context,
                    activity.getString(R.string.deviceUp),
                    Toast.LENGTH_SHORT,
                    0
            );
            return;
        }

        // Disable keep awake mode
        keepDeviceAwake = false;
        buttonPlayerKeepDeviceAwake.setImageResource(R.drawable.outline_settings_brightness_white_36dp);
        buttonPlayerKeepDeviceAwake.setAlpha(0.4f);
        Activity activity = (Activity)control.context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Commons.Companion.showToast(
                control.context,
                activity.getString(R.string.deviceUpOff),
                Toast.LENGTH_SHORT,
                0
        );
    }

    private static final void onRecordScreenClick(PlayerButtonsControl control, ImageButton buttonPlayerRecordScreen, View it) {
        control.animateClick(buttonPlayerRecordScreen);

        ScreenRecorderState.RecorderController controller = ScreenRecorderState.RecorderController;
        // Chooses stop or start from the controller's current state, so each click toggles.
        if (controller.isRecordingActive()) {
            controller.stopRecording();
        } else {
            controller.startRecording(buttonPlayerRecordScreen);
        }
    }

    public final void bindButtons(final ImageButton artistDetailsButton, final ImageButton keepDeviceAwakeButton, final ImageButton recordScreenButton) {
        artistDetailsButton.setOnClickListener(view -> onArtistDetailsClick(this, artistDetailsButton, view));
        keepDeviceAwakeButton.setOnClickListener(view -> onKeepDeviceAwakeClick(this, keepDeviceAwakeButton, view));

        ScreenRecorderState.RecorderController.toggleRecording(recordScreenButton);
        recordScreenButton.setOnClickListener(view -> onRecordScreenClick(this, recordScreenButton, view));

        // Reapplies the stored state to this button and window without a toast.
        if (keepDeviceAwake) {
            keepDeviceAwakeButton.setImageResource(R.drawable.outline_settings_brightness_white_36dp);
            keepDeviceAwakeButton.setAlpha(1.0f);
            Activity activity = (Activity)this.context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }

        keepDeviceAwakeButton.setImageResource(R.drawable.outline_settings_brightness_white_36dp);
        keepDeviceAwakeButton.setAlpha(0.4f);
        Activity activity = (Activity)this.context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Delegates to resetIfIdle, so whether anything is reset depends on the recorder's own state.
     */
    public final void stopRecorder() {
        ScreenRecorderState.RecorderController.resetIfIdle();
    }


    public static final class Companion {
        /**
         * Only stores the flag; the window and button change at the next bindButtons call or
         * click.
         */
        public final void setKeepDeviceAwake(boolean keepAwake) {
            applyKeepDeviceAwake(keepAwake);
        }

        private Companion() {}
    }

    public static final void applyKeepDeviceAwake(boolean keepAwake) {
        keepDeviceAwake = keepAwake;
    }
}
