package com.brideza.consermobile

import android.animation.Animator

/**
 * Runs the handler when the progress overlay's fade-in ends. The framework also ends an animation
 * that was cancelled, so the handler runs in that case too.
 */
class ProgressAnimatorListener(private val completionHandler: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        completionHandler()
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
