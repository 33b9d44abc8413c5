/*
 * Runs WiserPlayerFragment inside a plain FragmentActivity, against media on a loopback server. It
 * covers the player controls, the menus, the message overlay through playback and failure, live
 * mode and the fade helpers. JUnit builds a new instance for each test, so each test gets a fresh
 * server and host state from the field initializers and the init block. tearDown closes that
 * server, which releases held requests. Menus are driven through Robolectric's latest popup and
 * its click listener, and waits go through runUntil, so the player's threads and the main looper
 * advance together.
 */
package br.com.alnevo.vvsplayer

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

import br.com.alnevo.vvsplayer.extentions.fadeIn
import br.com.alnevo.vvsplayer.extentions.fadeOut
import br.com.alnevo.vvsplayer.models.CaptionStyleModel

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.PlayerView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

import java.lang.reflect.Proxy
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WiserPlayerFragmentTest {
    private val server = MediaServer()
    /**
     * Thirty seconds of silence, long enough to seek to 20 seconds and still be playing.
     */
    private val media = server.serve("/videos/abc.mp3", mp3(30))

    /**
     * Kotlin runs initializers in declaration order, so the server and media exist before
     * startHost resets the library.
     */
    init {
        startHost()
    }

    @After
    fun tearDown() = server.close()

    private fun show(fragment: WiserPlayerFragment): View {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the fragment up to a created view at once, so requireView can return it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    private fun player(view: View) = playerIn(view)

    /** Clicks the control, then the item of the menu that it shows. */
    private fun choose(view: View, control: Int, item: Int) {
        view.findViewById<View>(control).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is never drawn here, so the choice is made by calling its item-click listener
        // with the item found by id.
        org.robolectric.Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun playPauseSeekAudioFocusAndReplaceUrlDriveThePlayer() {
        val fragment = WiserPlayerFragment.newInstance(media)
        val view = show(fragment)
        runUntil { player(view).isPlaying }

        fragment.Pause()
        // Pause clears playWhenReady at once; isPlaying would only drop after the player thread
        // reports.
        assertTrue(!player(view).playWhenReady)
        fragment.Play()
        fragment.seek(20)
        runUntil { player(view).isPlaying }
        // Playback is resumed before the position is checked, and seek(20) must land at 20000 ms
        // or more, so the argument is in seconds.
        assertTrue(player(view).currentPosition >= 20_000)

        // A focus state of -1 stops playback and 1 restores it.
        fragment.setAudioFocusState(-1)
        assertTrue(!player(view).playWhenReady)
        fragment.setAudioFocusState(1)
        assertTrue(player(view).playWhenReady)
        // A pause that the user made stays after the focus comes back.
        fragment.Pause()
        fragment.setAudioFocusState(-1)
        fragment.setAudioFocusState(1)
        assertTrue(!player(view).playWhenReady)

        val other = server.serve("/videos/def.mp3", mp3(30))
        fragment.ReplaceUrl(other)
        // ReplaceUrl swaps the player's current media item, whose URI is read here.
        assertEquals(other, player(view).currentMediaItem!!.playbackProperties!!.uri.toString())

        // Closed, the fragment tells its listener the watched second once.
        val dismissed = mutableListOf<Any>()
        // A dynamic proxy implements IPlayerEvents and records only the argument of
        // onPlayerDismiss.
        fragment.playerEventsListener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPlayerEvents::class.java)) { _, method, args ->
            if (method.name == "onPlayerDismiss") dismissed.add(args[0])
            null
        } as IPlayerEvents
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        // single fails if the dismissal was reported zero times or twice, and the second is at
        // least 20 because playback was past 20 s.
        assertTrue(dismissed.single() as Int >= 20)
    }

    @Test
    fun aVttSubtitleShowsTheSubtitleMenuWhichPicksALanguageOrOff() {
        val subtitles = server.serve("/videos/abc.vtt", "WEBVTT\n\n00:00.000 --> 00:10.000\nOlá\n".toByteArray())
        val view = show(WiserPlayerFragment.newInstance(media, 0, true, "pt", subtitles))
        val button = view.findViewById<TextView>(R.id.btn_subtitle)
        // The subtitle button starts hidden and only appears once the player has the text track.
        assertEquals(View.GONE, button.visibility)
        runUntil { button.visibility == View.VISIBLE }
        val trackSelector = player(view).trackSelector as DefaultTrackSelector

        choose(view, R.id.btn_subtitle, 0)
        // Item 0 sets pt as the preferred text language and marks the button with the language in
        // green.
        assertEquals(listOf("pt"), trackSelector.parameters.preferredTextLanguages)
        assertEquals("pt", button.text.toString())
        assertEquals(Color.GREEN, button.currentTextColor)

        // Item 9999 turns subtitles off: pt is no longer preferred and the button goes back to cc
        // in white.
        choose(view, R.id.btn_subtitle, 9999)
        assertTrue(trackSelector.parameters.preferredTextLanguages.none { it == "pt" })
        assertEquals("cc", button.text.toString())
        assertEquals(Color.WHITE, button.currentTextColor)

        // A subtitle in another format is left out and the media still plays.
        val other = show(WiserPlayerFragment.newInstance(media, 0, true, "pt", server.url("/videos/abc.srt")))
        runUntil { player(other).isPlaying }
    }

    @Test
    fun theSpeedMenuSetsThePlaybackSpeedAndItsLabel() {
        val view = show(WiserPlayerFragment.newInstance(media))

        // The speed item sets the player's speed and the button label together.
        choose(view, R.id.btn_speed, R.id.two_x)

        assertEquals(2f, player(view).playbackParameters.speed)
        assertEquals("2x", view.findViewById<TextView>(R.id.btn_speed).text.toString())
    }

    @Test
    fun theConfigMenuTogglesTheDebugView() {
        val view = show(WiserPlayerFragment.newInstance(media))
        val debugView = view.findViewById<TextView>(R.id.debug_text_view)
        // The config control is an image button, so unlike speed and subtitle it has no label to
        // change.
        assertTrue(view.findViewById<View>(R.id.btn_config) is ImageButton)

        choose(view, R.id.btn_config, R.id.menuitem_config_debug)
        assertEquals(View.VISIBLE, debugView.visibility)
        // The debug text fills in after the view is shown, hence the wait for playWhenReady to
        // appear in it.
        runUntil { debugView.text.contains("playWhenReady") }

        choose(view, R.id.btn_config, R.id.menuitem_config_debug)
        assertEquals(View.GONE, debugView.visibility)
    }

    @Test
    fun theOverlayHidesWhilePlayingAndShowsStoppedAtTheEnd() {
        // Only three seconds long, so the ended state comes well within runUntil's 20 s limit.
        val view = show(WiserPlayerFragment.newInstance(server.serve("/videos/short.mp3", mp3(3))))
        val message = view.findViewById<TextView>(R.id.txt_message)

        runUntil { player(view).isPlaying }
        assertEquals(View.GONE, message.visibility)
        assertEquals(View.GONE, view.findViewById<ProgressBar>(R.id.exo_buffering).visibility)
        assertTrue(view.findViewById<PlayerView>(R.id.playerView).useController)

        // At the end the message overlay, hidden while playing, comes back showing Stopped.
        runUntil { player(view).playbackState == Player.STATE_ENDED }
        assertEquals("Stopped", message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)
    }

    @Test
    fun threeSecondsIdleShowTheConnectionFailureWhoseTapRetries() {
        val locale = Locale.getDefault()
        // The failure text is checked in Portuguese. The default locale is process-wide, so it is
        // switched here and put back in finally.
        Locale.setDefault(Locale("pt", "BR"))
        try {
            // later.mp3 has no body yet, so the server answers 404 and the player ends in an
            // error.
            val view = show(WiserPlayerFragment.newInstance(server.url("/videos/later.mp3")))
            val message = view.findViewById<TextView>(R.id.txt_message)
            runUntil { player(view).playerError != null }
            val failed = player(view)
            // Right after the error the message is disabled, so a tap does nothing before the
            // failure text appears.
            assertTrue(!message.isEnabled)

            // Both a real three-second sleep and 3.5 s on the looper's clock pass, so the idle
            // time has elapsed on either clock.
            Thread.sleep(3_000)
            runFor(3_500)
            assertEquals("Ocorreu uma falha na sua conexão de internet, toque para tentar novamente.", message.text.toString())
            assertTrue(message.isEnabled)

            // The body is served only now, so the retry after the tap can find it.
            server.serve("/videos/later.mp3", mp3(30))
            message.performClick()
            // The failed player is released before the new one is built.
            runUntil { !failed.playbackLooper.thread.isAlive }
            // While the new player is being built, the overlay shows Loading and the buffering
            // bar.
            assertEquals("Loading", message.text.toString())
            assertEquals(View.VISIBLE, view.findViewById<ProgressBar>(R.id.exo_buffering).visibility)
            // Waiting for a different instance that plays shows the retry built a new player
            // instead of reusing the failed one.
            runUntil { player(view) !== failed && player(view).isPlaying }
            assertNotSame(failed, player(view))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun liveModeHidesTheTimesAndProgressAndTheCaptionStyleReachesTheSubtitles() {
        val view = show(WiserPlayerFragment.newInstance(media, live = true, captionStyle = CaptionStyleModel(Color.YELLOW, Color.BLUE)))
        val playerView = view.findViewById<PlayerView>(R.id.playerView)

        // Live mode hides the times by making their text transparent, and hides the progress bar
        // as INVISIBLE, so the layout keeps its place.
        assertEquals(Color.TRANSPARENT, playerView.findViewById<TextView>(R.id.exo_duration).currentTextColor)
        assertEquals(Color.TRANSPARENT, playerView.findViewById<TextView>(R.id.exo_position).currentTextColor)
        assertEquals(View.INVISIBLE, playerView.findViewById<View>(R.id.exo_progress).visibility)
        // The caption style set on the subtitle view is read from its private style field.
        val style = playerView.subtitleView!!.javaClass.getDeclaredField("style").apply { isAccessible = true }.get(playerView.subtitleView) as CaptionStyleCompat
        assertEquals(Color.YELLOW, style.foregroundColor)
        assertEquals(Color.BLUE, style.backgroundColor)
    }

    @Test
    fun fadeInAndFadeOutAnimateTheAlphaAndKeepIt() {
        val view = View(org.robolectric.RuntimeEnvironment.getApplication())
        fun endAlpha(): Float {
            val animation = view.animation
            assertEquals(100L, animation.duration)
            // fillAfter keeps the last alpha once the animation is over, which the fade helpers
            // rely on to leave the view shown or hidden.
            assertTrue(animation.fillAfter)
            val transformation = android.view.animation.Transformation()
            animation.initialize(1, 1, 1, 1)
            animation.startTime = 0
            // With a start time of 0, asking at 1000 ms is past the 100 ms duration, so the
            // transformation holds the final alpha.
            animation.getTransformation(1_000, transformation)
            return transformation.alpha
        }

        view.fadeIn(100)
        assertEquals(1f, endAlpha())
        view.fadeOut(100)
        assertEquals(0f, endAlpha())
    }
}
