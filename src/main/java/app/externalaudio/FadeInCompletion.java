package app.externalaudio;

import com.zennerel.core.media_player.models.AsyncMediaPlayerModel;

import gc.x_2;

import tc.a_2;

import uc.m_2;

/**
 * Callback triggered when a track finishes fading in.
 */
final class FadeInCompletion extends m_2 implements a_2 {

    /**
     * The incoming model given to crossFade. Only its fade-in flag is cleared; its playing state
     * is left untouched.
     */
    final AsyncMediaPlayerModel model;

    FadeInCompletion(AsyncMediaPlayerModel model) {
        super(0);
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
    public Object c() {
        onFadeInCompleted();
        return x_2.a;
    }
}
