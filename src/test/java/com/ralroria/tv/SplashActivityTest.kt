/*
 * Checks that the launcher opens SplashActivity and when its menu layout appears. A launch with no
 * extras holds the menu back for 3000 ms of looper time, while an intent carrying id "2" shows it
 * at once.
 */
package com.ralroria.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherOpensSplashThatRevealsItsMenuAfterThreeSeconds() {
        // Resolves the package's launcher intent, which must name SplashActivity.
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.ralroria.tv")!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // With no id extra, the splash's data must be "0".
        assertEquals("0", splash.data)
        // At 2900 ms the menu is still hidden. The next 100 ms bring the clock to 3000 ms, when it
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.GONE, splash.homeLayout.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, splash.homeLayout.visibility)
    }

    @Test
    fun idTwoRevealsTheMenuAtOnce() {
        // No looper time passes here, so the menu must already be visible after setup.
        val intent = Intent().putExtra("id", "2")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, splash.homeLayout.visibility)
    }
}
