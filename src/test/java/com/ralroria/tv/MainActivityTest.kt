/*
 * Drives MainActivity through Robolectric to check how its video, progress bar, play and pause
 * controls, side menu, About and Contact panels, fullscreen mode, Back handling and lifecycle fit
 * together. Each test first opens the splash and taps one of its buttons, then starts the player
 * from the intent that tap sent. The real VideoView runs over ShadowMediaPlayer, so playback
 * starts only after the test fires the surface callbacks and advances the main looper past the
 * player's preparation delay.
 */
package com.ralroria.tv

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Lets the real VideoView run over Robolectric's media player in place of its default shadow. */
@Implements(VideoView::class)
class RealVideoView : ShadowSurfaceView()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealVideoView::class])
class MainActivityTest {
    /**
     * Set again by every player() call, so the lifecycle test drives whichever activity was built
     * last.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity

    @Before
    fun registerStream() {
        // The URL must match the one the activity plays, so that ShadowMediaPlayer finds the media
        // info registered for it.
        val stream = "http://stream.example:1932/iplived/iptv-channel.stream/playlist.m3u8"
        // Registers a 60000 ms duration and a 500 ms preparation delay, so playback starts only
        // after the looper has moved at least 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(60000, 500))
    }

    /** Taps [button] on the splash and starts the player from the intent it sends, its surface ready. */
    private fun player(button: Int) {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(button).performClick()
        // The tap must finish the splash before its started intent is used.
        assertTrue(splash.isFinishing)
        // Builds the player from the intent the splash actually sent, so the extras the splash
        // chose reach MainActivity.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        a = controller.get()
        // VideoView opens its media only once its surface exists, and no real surface is made
        // under Robolectric.
        val holder = shadowOf(a.videoView as SurfaceView).fakeSurfaceHolder
        // Fires surfaceCreated on the fake holder's callbacks to trigger that open.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /**
     * Moves the main looper clock forward and runs each task due by then. The default of 1000 ms
     * clears the 500 ms preparation delay.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Checks that preparation has finished, playback has started and the progress bar is hidden.
     */
    private fun assertPlays() {
        idle()
        assertTrue(a.videoView.isPlaying)
        assertEquals(GONE, a.progressBar.visibility)
    }

    private fun assertStopped() = assertFalse(a.videoView.isPlaying)

    @Test
    fun watchLiveLoadsThenPlaysTheStream() {
        player(R.id.tvWatchLive)
        // Watch Live must deliver id "0", and the bar must show before any looper time passes.
        assertEquals("0", a.id)
        assertEquals(VISIBLE, a.progressBar.visibility)
        assertPlays()
    }

    @Test
    fun contactShowsItsPanelWithoutPlayingAndItsWatchPlays() {
        player(R.id.tvContact)
        // Idles first, so a stopped player is not just one that is still preparing.
        idle()
        assertEquals(VISIBLE, a.layoutContact.visibility)
        assertStopped()
        a.tvWatchContact.performClick()
        assertEquals(GONE, a.layoutContact.visibility)
        assertPlays()
    }

    @Test
    fun bufferingShowsTheProgressBarUntilBufferingEndsOrRenderingStarts() {
        player(R.id.tvWatchLive)
        assertPlays()
        // Reads VideoView's private mMediaPlayer by reflection, so that info events can be sent
        // through its shadow.
        val media = shadowOf(ReflectionHelpers.getField<MediaPlayer>(a.videoView, "mMediaPlayer"))
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        assertEquals(VISIBLE, a.progressBar.visibility)
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
        assertEquals(GONE, a.progressBar.visibility)
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        // Rendering start alone must hide the bar, with no buffering-end event first.
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        assertEquals(GONE, a.progressBar.visibility)
    }

    @Test
    fun tapOffersPauseForFiveSecondsThenPausePausesAndPlayReloads() {
        player(R.id.tvWatchLive)
        assertPlays()
        // Tapping play while the stream is already playing must leave the bar hidden.
        a.imagePlay.performClick()
        assertEquals(GONE, a.progressBar.visibility)
        a.videoView.performClick()
        assertEquals(VISIBLE, a.imagePause.visibility)
        // The pause control disappears after 5000 ms. performClick still runs its listener while
        // the control is hidden.
        idle(5000)
        assertEquals(GONE, a.imagePause.visibility)
        a.imagePause.performClick()
        assertStopped()
        assertEquals(VISIBLE, a.imagePlay.visibility)
        // Play reloads the stream, so the bar shows again until preparation finishes.
        a.imagePlay.performClick()
        assertEquals(GONE, a.imagePlay.visibility)
        assertEquals(VISIBLE, a.progressBar.visibility)
        assertPlays()
    }

    @Test
    fun whileStoppedTapOffersPlayAndPauseDoesNothing() {
        player(R.id.tvContact)
        idle()
        // Pause while stopped must not bring up the play control.
        a.imagePause.performClick()
        assertEquals(GONE, a.imagePlay.visibility)
        a.videoView.performClick()
        assertEquals(VISIBLE, a.imagePlay.visibility)
        assertEquals(GONE, a.imagePause.visibility)
    }

    @Test
    fun menuIconOpensTheSideMenuAndCloseClosesIt() {
        player(R.id.tvWatchLive)
        a.imageMenu.performClick()
        assertEquals(VISIBLE, a.sideMenuLayout.visibility)
        a.imageClose.performClick()
        assertEquals(GONE, a.sideMenuLayout.visibility)
    }

    @Test
    fun aboutClosesTheMenuStopsAndItsWatchPlays() {
        player(R.id.tvWatchLive)
        assertPlays()
        a.imageMenu.performClick()
        a.tvAbout.performClick()
        assertEquals(GONE, a.sideMenuLayout.visibility)
        assertEquals(VISIBLE, a.layoutAbout.visibility)
        assertStopped()
        a.tvWatchAbout.performClick()
        assertEquals(GONE, a.layoutAbout.visibility)
        assertPlays()
    }

    @Test
    fun contactFromTheMenuStopsAndAboutAndContactHideEachOther() {
        player(R.id.tvWatchLive)
        assertPlays()
        a.imageMenu.performClick()
        a.tvContact.performClick()
        assertEquals(GONE, a.sideMenuLayout.visibility)
        assertEquals(VISIBLE, a.layoutContact.visibility)
        assertStopped()
        a.tvAbout.performClick()
        assertEquals(GONE, a.layoutContact.visibility)
        assertEquals(VISIBLE, a.layoutAbout.visibility)
        a.tvContact.performClick()
        assertEquals(GONE, a.layoutAbout.visibility)
        assertEquals(VISIBLE, a.layoutContact.visibility)
    }

    @Test
    fun homeStopsAndReopensTheSplashWithItsMenuShown() {
        player(R.id.tvWatchLive)
        assertPlays()
        // Home stops playback, finishes this activity and sends id "2" to the splash.
        a.tvMain.performClick()
        assertStopped()
        assertTrue(a.isFinishing)
        val home = shadowOf(a).nextStartedActivity
        assertEquals("2", home.getStringExtra("id"))
        // A splash built from that intent must show its menu at once, without idling.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, home).setup().get()
        assertEquals(VISIBLE, splash.homeLayout.visibility)
    }

    @Test
    fun fullscreenFillsTheScreenInLandscapeAndBackRestoresPortrait() {
        player(R.id.tvWatchLive)
        a.imageMenu.performClick()
        a.imageFullScreen.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(GONE, a.sideMenuLayout.visibility)
        assertEquals(GONE, a.layoutToolbar.visibility)
        assertEquals(GONE, a.imageFullScreen.visibility)
        assertEquals(ConstraintLayout.LayoutParams.MATCH_PARENT, a.videoLayout.layoutParams.height)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(VISIBLE, a.layoutToolbar.visibility)
        assertEquals(VISIBLE, a.imageFullScreen.visibility)
        // Portrait restores a 250 dp height in pixels: 250 px at density 1.0, 500 px at 2.0.
        assertEquals((250 * a.resources.displayMetrics.density).toInt(), a.videoLayout.layoutParams.height)
    }

    @Test
    fun backClosesAnOpenPanelAndReplaysElseLeaves() {
        player(R.id.tvContact)
        // The first Back closes the Contact panel and resumes playback rather than leaving.
        a.onBackPressed()
        assertEquals(GONE, a.layoutContact.visibility)
        assertPlays()
        // The menu stays closed here. performClick reaches the About item anyway.
        a.tvAbout.performClick()
        a.onBackPressed()
        assertEquals(GONE, a.layoutAbout.visibility)
        assertPlays()
        // With no panel open, Back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun leavingStopsPlaybackAndReturningRestartsItOrKeepsAnOpenContact() {
        player(R.id.tvWatchLive)
        assertPlays()
        // Leaving through pause and stop must halt playback, and restart with resume must bring it
        // back.
        controller.pause().stop()
        assertStopped()
        controller.restart().resume()
        assertPlays()
        // Builds a fresh splash and player, replacing controller and the activity under test.
        player(R.id.tvContact)
        controller.pause().stop().restart().resume()
        idle()
        assertEquals(VISIBLE, a.layoutContact.visibility)
        assertStopped()
        a.tvWatchContact.performClick()
        // Once Contact's watch has been tapped, a leave and return plays again instead of
        // reopening the panel.
        controller.pause().stop().restart().resume()
        assertEquals(GONE, a.layoutContact.visibility)
        assertPlays()
    }
}
