package com.zennerel.common.animation

import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class Animations {

    private var alphaAnimation: AlphaAnimation? = null

    /**
     * blinkAnimationFT and blinkAnimationTF start each other on end, so the view keeps fading back
     * and forth until cancelAlphaAnimation runs. With time 500, one full blink takes 1000 ms.
     */
    fun blinkAnimationFT(from : Float, to : Float, time : Long, b : View) {
        alphaAnimation = AlphaAnimation(from, to)
        alphaAnimation!!.duration = time
        b.animation = alphaAnimation
        b.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                blinkAnimationTF(to, from, time, b)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private fun blinkAnimationTF(from : Float, to : Float, time : Long, b : View) {
        alphaAnimation = AlphaAnimation(from, to)
        alphaAnimation!!.duration = time
        b.animation = alphaAnimation
        b.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                blinkAnimationFT(to, from, time, b)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * The listener is cleared before cancel, because cancel delivers onAnimationEnd, which would
     * start the next blink step. Only the most recently started animation is held here.
     */
    fun cancelAlphaAnimation() {
        if (alphaAnimation != null) {
            alphaAnimation!!.setAnimationListener(null)
            alphaAnimation!!.cancel()
        }
    }

    fun alphaAnimation(from : Int, to : Int, time : Long, b : View) {

        // Integer alpha values allow only fully transparent (0) or fully opaque (1).
        alphaAnimation = AlphaAnimation(from.toFloat(), to.toFloat())

        alphaAnimation!!.duration = time

        b.animation = alphaAnimation

        b.startAnimation(alphaAnimation)
    }

    fun alphaAnimationFromToAndAgainAndSetImageOnEnd(from : Float, to : Float, againFrom : Float, againTo : Float, time : Long, b : View, finalImageToLoad: Drawable) {

        alphaAnimation = AlphaAnimation(from, to)

        alphaAnimation!!.duration = time

        b.animation = alphaAnimation

        b.startAnimation(alphaAnimation)

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {

                alphaAnimation = AlphaAnimation(againFrom, againTo)

                alphaAnimation!!.duration = time

                b.animation = alphaAnimation

                // The background is swapped before the second fade starts, so the new drawable is
                // what fades from againFrom to againTo.
                b.background = finalImageToLoad

                b.startAnimation(alphaAnimation)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    fun alphaAnimationAndOn(from : Int, to : Int, time : Long, b : View) {

        alphaAnimation = AlphaAnimation(from.toFloat(), to.toFloat())

        alphaAnimation!!.duration = time

        b.animation = alphaAnimation

        b.startAnimation(alphaAnimation)

        // Clicks are blocked during the fade and restored on end, where the view is also made
        // visible and enabled whatever from and to were.
        b.isClickable = false

        alphaAnimation!!.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {

                b.visibility = View.VISIBLE
                b.isEnabled = true
                b.isClickable = true

            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

    }
}
