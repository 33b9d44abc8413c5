/*
 * Plays a two-rendition DASH stream through VVSPlayerModule and opens the quality dialog from the
 * player screen's config menu. It checks that two opens give one dialog, and that picking the last
 * track becomes a selection override on the video renderer. It also checks that the menu opens
 * exactly one dialog again after the first is dismissed. Robolectric's codec list gets an H.264
 * decoder first, so the renditions count as supported tracks the dialog can list. Only the
 * manifest is served, since choosing tracks needs the mapping and not the media.
 */
package br.com.alnevo.vvsplayer.exoplayer

import android.content.DialogInterface
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog

import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.R
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.openStartedPlayerScreen
import br.com.alnevo.vvsplayer.playerIn
import br.com.alnevo.vvsplayer.runUntil
import br.com.alnevo.vvsplayer.startHost

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.ralritor.VVSPlayerModule

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ExoTrackSelectionDialogTest {
    private val server = MediaServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun theQualityItemShowsOneDialogWhoseChoiceBecomesTheVideoOverride() {
        val react = startHost()
        // An H.264 decoder, so that the two renditions are tracks that can be chosen.
        val avc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        // The decoder's profile and level have to cover the codecs that the manifest declares for
        // its renditions to count as supported.
        val baseline = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel51 }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(arrayOf(baseline))
            .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // ${'$'} puts a literal dollar sign in the Kotlin string, giving DASH's $RepresentationID$
        // and $Number$ template identifiers.
        val url = server.serve("/videos/abc.mpd", """
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S" minBufferTime="PT2S">
              <Period><AdaptationSet mimeType="video/mp4" codecs="avc1.42c01e">
                <SegmentTemplate media="${'$'}RepresentationID${'$'}-${'$'}Number${'$'}.m4s" initialization="${'$'}RepresentationID${'$'}.mp4" duration="5"/>
                <Representation id="low" bandwidth="300000"/>
                <Representation id="high" bandwidth="900000"/>
              </AdaptationSet></Period>
            </MPD>""".trimIndent().toByteArray())
        // The promise is only there to satisfy the call; its outcome is never checked.
        VVSPlayerModule(react).play(url, "abc", 0.0, null, RecordingPromise())
        val activity = openStartedPlayerScreen().get()
        val trackSelector = playerIn(activity.window.decorView).trackSelector as DefaultTrackSelector
        // Waits until the selector's current mapping has a video renderer with tracks, since the
        // dialog needs it.
        runUntil { ExoTrackSelectionDialog.willHaveContent(trackSelector) }
        fun chooseQuality() {
            activity.findViewById<View>(R.id.btn_config).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menuitem_config_qualidade))
            // Idling runs the posted fragment transaction, so the dialog is in the fragment
            // manager before it is counted.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        fun dialogs() = activity.supportFragmentManager.fragments.filterIsInstance<ExoTrackSelectionDialog>()

        chooseQuality()
        chooseQuality()
        // A second tap while the dialog is up must not add another.
        assertEquals(1, dialogs().size)

        val dialog = dialogs().single().dialog as AlertDialog
        val trackViews = mutableListOf<CheckedTextView>()
        // Walks the dialog's view tree depth first, collecting every CheckedTextView in layout
        // order.
        fun collect(view: View) {
            if (view is CheckedTextView) trackViews += view
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(dialog.window!!.decorView)
        // The representations low and high become tracks 0 and 1 of one group, so the last
        // checkable row is high.
        trackViews.last().performClick()
        // The selection reaches the track selector only when the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { dialogs().isEmpty() }

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo!!
        val video = (0 until mappedTrackInfo.rendererCount).first { mappedTrackInfo.getRendererType(it) == C.TRACK_TYPE_VIDEO }
        val override = trackSelector.parameters.getSelectionOverride(video, mappedTrackInfo.getTrackGroups(video))!!
        // The override on the video renderer's groups selects track 1, the high representation.
        assertArrayEquals(intArrayOf(1), override.tracks)

        // Once the first dialog has gone, the menu can open one again, and again only one.
        chooseQuality()
        assertEquals(1, dialogs().size)
    }
}
