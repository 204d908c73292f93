package com.brideza.consermobile

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command of the README (mvn -q test -Dtest=StartApp; left out of the test run): the
 * stand-in server, the app pointed at it through the setting consermobile.baseURL, the manifest's
 * launcher run in Robolectric with ConSerApp, and the screen it reaches printed.
 */
class StartApp : StandInServerTest() {

    @Test
    fun start() {
        println("Stand-in server: ${server.baseURL()}")
        var screen: Activity = launch(LaunchScreenActivity::class.java)
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val next = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            screen = launch(Class.forName(next.component!!.className) as Class<Activity>, next)
        }
        println("Screen reached: ${screen.javaClass.simpleName}")
        shownTexts(screen).forEach { println("  $it") }
    }
}
