/*
 * Finishes closing the hamburger menu once its close animation ends. The open flag is cleared at
 * once, but the menu and list clicks are turned back on only after preferences are saved and
 * control is back on the UI thread.
 */
package com.brideza.consermobile

import android.animation.Animator
import kotlinx.coroutines.GlobalScope

internal class ServiceListActivityCloseMenuListener(private val activity: ServiceListActivity) :
    Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator) {
        activity.hamburgerMenuOpen = false

        LocalStorage.savePreferences(GlobalScope, App.preferences) {
            activity.runOnUiThread {
                activity.setMenuEnable(true)
                activity.adapter.enableClick(true)

                // The title bar is updated from the reload's completion callback, so it runs after
                // the list has reloaded.
                activity.reloadServiceList { activity.updateTitleBar() }
            }
        }
    }

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationStart(animation: Animator?) {}
}
