/*
 * Runs alpha fades on a view through one shared AlphaAnimation field. blinkAnimationFT and
 * blinkAnimationTF restart each other from their end listeners, so a blink loops between two alpha
 * values until cancelAlphaAnimation clears the current listener and cancels the animation. Each
 * start method overwrites the field, so cancelling reaches only the latest animation. The other
 * methods run one fade, which may be followed by a second fade with a new background or by the
 * view being enabled and clickable again.
 */
package com.zennerel.common.animation

import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class Animations {

    /**
     * The most recently started animation, read by cancelAlphaAnimation.
     */
    private var alphaAnimation: AlphaAnimation? = null

    fun blinkAnimationFT(from : Float, to : Float, time : Long, view : View) {
        alphaAnimation = AlphaAnimation(from, to)
        alphaAnimation!!.duration = time
        view.animation = alphaAnimation
        view.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Swaps the ends, so a blink from 0.2 to 1.0 goes on as 1.0 to 0.2, then back
                // again, with no end.
                blinkAnimationTF(to, from, time, view)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private fun blinkAnimationTF(from : Float, to : Float, time : Long, view : View) {
        alphaAnimation = AlphaAnimation(from, to)
        alphaAnimation!!.duration = time
        view.animation = alphaAnimation
        view.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                blinkAnimationFT(to, from, time, view)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    fun cancelAlphaAnimation() {
        if (alphaAnimation != null) {
            // The listener is cleared first because cancel can still report the end, which would
            // start the next blink leg.
            alphaAnimation!!.setAnimationListener(null)
            alphaAnimation!!.cancel()
        }
    }

    fun alphaAnimation(from : Int, to : Int, time : Long, view : View) {

        // Int ends give only whole alpha values; 0 and 1 are the only ones in range.
        alphaAnimation = AlphaAnimation(from.toFloat(), to.toFloat())

        alphaAnimation!!.duration = time

        view.animation = alphaAnimation

        view.startAnimation(alphaAnimation)
    }

    fun alphaAnimationFromToAndAgainAndSetImageOnEnd(from : Float, to : Float, againFrom : Float, againTo : Float, time : Long, view : View, finalImageToLoad: Drawable) {

        alphaAnimation = AlphaAnimation(from, to)

        alphaAnimation!!.duration = time

        view.animation = alphaAnimation

        view.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {

                // The second fade uses the same duration, so the whole effect lasts 2 × time.
                alphaAnimation = AlphaAnimation(againFrom, againTo)

                alphaAnimation!!.duration = time

                view.animation = alphaAnimation

                // The background changes only after the first fade ends, so the old image stays
                // for that fade.
                view.background = finalImageToLoad

                view.startAnimation(alphaAnimation)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    fun alphaAnimationAndOn(from : Int, to : Int, time : Long, view : View) {

        alphaAnimation = AlphaAnimation(from.toFloat(), to.toFloat())

        alphaAnimation!!.duration = time

        view.animation = alphaAnimation

        view.startAnimation(alphaAnimation)

        // Clicks are blocked while the fade runs; the end listener makes the view visible, enabled
        // and clickable again.
        view.isClickable = false

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {

                view.visibility = View.VISIBLE
                view.isEnabled = true
                view.isClickable = true

            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

    }
}
