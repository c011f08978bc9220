package app.externalaudio;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callback triggered when a track finishes fading in.
 */
final class FadeInCompletion implements Function0 {

    /**
     * The incoming model given to crossFade. Only its fade-in flag is cleared; its playing state
     * is left untouched.
     */
    final AsyncMediaPlayerModel model;

    FadeInCompletion(AsyncMediaPlayerModel model) {
        this.model = model;
    }

    /**
     * Called when fade-in is completed.
     * Resets the fade-in progress flag.
     */
    public final void onFadeInCompleted() {
        this.model.setFadeInProgress(false);
    }

    @Override
    public Object invoke() {
        onFadeInCompleted();
        return Unit.INSTANCE;
    }
}
