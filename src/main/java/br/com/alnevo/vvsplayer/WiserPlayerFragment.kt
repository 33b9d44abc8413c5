/*
 * Hosts an ExoPlayer video player inside an Android fragment. It builds a player and track
 * selector for a stored URL, can merge in a WebVTT sidecar subtitle, and wires popup menus for
 * subtitles, speed, quality and a debug overlay. Settings arrive through the constructor,
 * newInstance or SetupPlayer and sit in underscore fields until initializePlayer reads them.
 * Lifecycle callbacks pair releasePlayer with initializePlayer: release saves the current second
 * into _resumePosition, and the next build seeks back to it. Player state changes flow through
 * updatePlayerState, which drives the message, spinner and controller overlays, while events go to
 * an IPlayerEvents listener and to Sentry breadcrumbs.
 */
package br.com.alnevo.vvsplayer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.alnevo.vvsplayer.exoplayer.ExoTrackSelectionDialog
import br.com.alnevo.vvsplayer.extentions.buildStackTraceString
import br.com.alnevo.vvsplayer.models.CaptionStyleModel

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes

import io.sentry.Breadcrumb
import io.sentry.Sentry

import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.max

/**
 * Constructor values are the settings for one playback. _uriString must be non-empty for a player
 * to be built, _resumePosition is in whole seconds and is multiplied by 1000 before seeking, and
 * _captionStyle, when set, restyles subtitles. SetupPlayer, ReplaceUrl and releasePlayer rewrite
 * these fields, so they describe the next player to build, which need not match the running one.
 */
class WiserPlayerFragment(private var _uriString: String = "", private var _resumePosition: Long = 0, private var _playWhenReady: Boolean = true, private var _preferredTextLanguage: String = "", private var _subtitleUrl: String = "", private var _isLive: Boolean = false, private var _captionStyle: CaptionStyleModel? = null) : Fragment() {

    /**
     * _player and _trackSelector are created together in initializePlayer and nulled together in
     * releasePlayer; a null _player is how onResume knows a rebuild is due.
     */
    private var _player: SimpleExoPlayer? = null
    private var _resumeWindow: Int = 0
    private var _debugViewHelper: DebugTextViewHelper? = null
    /**
     * Survives player rebuilds, so a debug overlay that is turned on stays on: initializePlayer
     * starts the new helper when this is true.
     */
    private var _debugViewHelperActivated: Boolean = false
    /**
     * Holds the VTT formats of the current tracks; a format's index in this list is its item id in
     * the subtitle popup.
     */
    private val subtitlesList = mutableListOf<Format>()
    private lateinit var layout: View
    private var _trackSelector: DefaultTrackSelector? = null
    /**
     * Mirrors the player's onIsPlayingChanged; the progress timer and the early exit in
     * updatePlayerState both read it.
     */
    private var _isPlaying: Boolean = false
    /**
     * Stops a second quality dialog from opening; the dialog's dismiss callback clears it.
     */
    private var isShowingTrackSelectionDialog: Boolean = false
    var timerProgress: Timer? = null
    /**
     * Set only when setAudioFocusState pauses a playing player, so a focus gain resumes playback
     * that method paused and not playback stopped through Pause.
     */
    var isPausedByCall = false
    var playerEventsListener: IPlayerEvents? = null
    /**
     * State and time of the latest updatePlayerState call; the delayed idle check compares against
     * them to learn whether the player has stayed idle.
     */
    private var lastPlayerStateChanged: Int? = null
    private var lastPlayerStateChangedTimestamp: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its constructor-held fields and its player, across
        // configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_wiserplayer, container, false)

        // The buffering spinner shows whatever playWhenReady is.
        layout.findViewById<PlayerView>(R.id.playerView)?.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        layout.findViewById<TextView>(R.id.txt_message).setOnClickListener{

            // Logs the message text as it stood at the tap, then captures a message, before the
            // retry below.
            val breadcrumb = Breadcrumb()
            breadcrumb.message = "LOG:WiserPlayerFragment.txt_message.Click.IDLE"
            breadcrumb.setData("txt_message", layout.findViewById<TextView>(R.id.txt_message).text)
            Sentry.addBreadcrumb(breadcrumb)

            Sentry.captureMessage("LOG:WiserPlayerFragment.IDLE")

            // A tap on the message retries. The failed player is released, which saves the current
            // second to resume from; then the buffering state shows and a new player is built after
            // 2000 ms.
            releasePlayer()
            _playWhenReady = true
            layout.findViewById<TextView>(R.id.txt_message).text = ""
            // Recording BUFFERING here also makes any pending idle check see a newer state and
            // leave the message alone.
            updatePlayerState(_playWhenReady, Player.STATE_BUFFERING)

            // Handler() binds to the current thread's looper, which is the UI thread inside a
            // click listener.
            Handler().postDelayed({
                initializePlayer()
            }, 2000)
        }

        layout.findViewById<TextView>(R.id.btn_subtitle).setOnClickListener{

            // The menu is rebuilt from subtitlesList on every tap, so it reflects the tracks from
            // the latest onTracksChanged.
            val popup = PopupMenu(context, view!!.findViewById<TextView>(R.id.btn_subtitle))

            popup.menu.clear()

            if (popup.menu.findItem(9999) == null) {
                // Id 9999 marks the off entry; subtitle ids come from list indexes, so they stay
                // below it while the list holds fewer than 9999 entries.
                popup.menu.add(Menu.FIRST, 9999, Menu.NONE, "off")
            }
            for (subtitle in subtitlesList) {
                // indexOf returns the first equal entry, so a duplicate takes its first copy's id
                // and findItem skips it. For example, with formats en, pt and an equal en, the ids
                // are 0, 1, 0 and the third is not added.
                val subMenuItemId = subtitlesList.indexOf(subtitle)
                if (popup.menu.findItem(subMenuItemId) == null) {
                    popup.menu.add(Menu.NONE, subMenuItemId, Menu.NONE, subtitle.label)
                }
            }

            popup.show()

            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == 9999) {
                    // Without a selector, as after a release, the tap is consumed and nothing
                    // changes.
                    val trackSelector = _trackSelector ?: return@setOnMenuItemClickListener true
                    // An empty preferred language replaces the one chosen earlier; the button
                    // returns to a white cc label, and its tag is cleared to mark that no subtitle
                    // is chosen.
                    val parameters = trackSelector.buildUponParameters().setPreferredTextLanguage("").build()
                    trackSelector.setParameters(parameters)
                    layout.findViewById<TextView>(R.id.btn_subtitle).tag = null
                    layout.findViewById<TextView>(R.id.btn_subtitle).text = "cc"
                    layout.findViewById<TextView>(R.id.btn_subtitle).setTextColor(Color.WHITE)

                    val breadcrumb = Breadcrumb()
                    breadcrumb.message = "LOG:WiserPlayerFragment.btn_subtitle"
                    breadcrumb.setData("subtitleSelected", "off")
                    Sentry.addBreadcrumb(breadcrumb)
                } else {
                    // Ids other than 9999 are indexes into subtitlesList as it was when the menu
                    // was built.
                    val selectedSubtitle = subtitlesList[item.itemId]
                    val breadcrumb = Breadcrumb()
                    breadcrumb.message = "LOG:WiserPlayerFragment.btn_subtitle"
                    breadcrumb.setData("subtitleSelected", selectedSubtitle)
                    Sentry.addBreadcrumb(breadcrumb)
                    val trackSelector = _trackSelector ?: return@setOnMenuItemClickListener true
                    // Selection works by language: the selector is asked to prefer
                    // selectedSubtitle.language, and the button shows that code in green with tag
                    // true.
                    val parameters = trackSelector.buildUponParameters().setPreferredTextLanguage(selectedSubtitle.language).build()
                    trackSelector.setParameters(parameters)
                    layout.findViewById<TextView>(R.id.btn_subtitle).tag = true
                    layout.findViewById<TextView>(R.id.btn_subtitle).text = selectedSubtitle.language
                    layout.findViewById<TextView>(R.id.btn_subtitle).setTextColor(Color.GREEN)
                }
                true
            }
        }

        layout.findViewById<TextView>(R.id.btn_speed).setOnClickListener{
            val popup = PopupMenu(context, it)
            popup.menuInflater.inflate(R.menu.playback_speed, popup.menu)
            popup.show()

            popup.setOnMenuItemClickListener {
                // The label takes the item's title even for an id that none of the branches below
                // matches; in that case the speed stays as it was.
                layout.findViewById<TextView>(R.id.btn_speed)?.text = it.title

                val breadcrumb = Breadcrumb()
                breadcrumb.message = "LOG:WiserPlayerFragment.ChangeSpeed"
                breadcrumb.setData("speed", it.title)
                Sentry.addBreadcrumb(breadcrumb)

                // Each id maps to a fixed rate set on whatever player the PlayerView holds now;
                // for example one_half_x plays at 1.5 times normal speed.
                if (it.itemId == R.id.half_x) {
                    layout.findViewById<PlayerView>(R.id.playerView)?.player?.playbackParameters = PlaybackParameters(0.5F)
                } else if (it.itemId == R.id.one_x) {
                    layout.findViewById<PlayerView>(R.id.playerView)?.player?.playbackParameters = PlaybackParameters(1F)
                } else if (it.itemId == R.id.one_half_x) {
                    layout.findViewById<PlayerView>(R.id.playerView)?.player?.playbackParameters = PlaybackParameters(1.5F)
                } else if (it.itemId == R.id.two_x) {
                    layout.findViewById<PlayerView>(R.id.playerView)?.player?.playbackParameters = PlaybackParameters(2F)
                }
                true
            }
        }

        layout.findViewById<ImageButton>(R.id.btn_config).setOnClickListener{
            val popup = PopupMenu(context, view!!.findViewById<ImageButton>(R.id.btn_config) )
            popup.menuInflater.inflate(R.menu.config, popup.menu)
            popup.show()

            popup.setOnMenuItemClickListener {
                // The quality dialog opens only when none is already up and the selector has
                // tracks to show.
                if (it.itemId == R.id.menuitem_config_qualidade) {
                    if (! isShowingTrackSelectionDialog) {
                        if (ExoTrackSelectionDialog.willHaveContent(_trackSelector)) {
                            isShowingTrackSelectionDialog = true
                            val dialog = ExoTrackSelectionDialog.createForTrackSelector(_trackSelector) { dismissedDialog -> isShowingTrackSelectionDialog = false }
                            // With no fragment manager attached, the dialog goes to the manager
                            // the application object provides; otherwise it goes to the hosting
                            // activity's manager.
                            if (fragmentManager == null) {
                                dialog.show(VvsPlayerApplication.getSupportFragmentManager(), null)
                            } else {
                                activity?.supportFragmentManager?.let { it1 -> dialog.show(it1, null) }
                            }
                            val breadcrumb = Breadcrumb()
                            breadcrumb.message = "LOG:WiserPlayerFragment.btn_config.ChangeQuality"
                            breadcrumb.setData("quality", "unknown yet")
                            Sentry.addBreadcrumb(breadcrumb)
                        }
                    }
                } else if (it.itemId == R.id.menuitem_config_debug) {
                    // Toggles the overlay. stop halts the helper's updates and hides the view,
                    // start makes the helper refresh debug_text_view, and the flag is kept for the
                    // next player.
                    if (_debugViewHelperActivated) {
                        _debugViewHelper?.stop()
                        view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.visibility = View.GONE
                        _debugViewHelperActivated = false
                    } else {
                        _debugViewHelper?.start()
                        view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.visibility = View.VISIBLE
                        _debugViewHelperActivated = true

                        // The text is read 2000 ms after start, once the running helper has had
                        // time to write to the view, and is sent along with a captured message.
                        Handler().postDelayed({
                            val breadcrumb = Breadcrumb()
                            breadcrumb.message = "LOG:WiserPlayerFragment.btn_config._debugViewHelper.start"
                            val debugText = view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.debug_text_view)?.text
                            if (debugText != null) {
                                breadcrumb.setData("debug_text_view", debugText)
                            }
                            Sentry.addBreadcrumb(breadcrumb)
                            Sentry.captureMessage("VVS-PLAYER DEBUG VIEW ACTIVATED")
                        }, 2000)
                    }
                }
                true
            }
        }

        // Builds the first player while the view is created; onResume then does nothing as long as
        // _player is set.
        initializePlayer(layout.findViewById(R.id.playerView))

        return layout
    }

    override fun onPause() {
        super.onPause()
        // The position is read before releasePlayer nulls the player; after that it would come
        // back as 0.
        val currentSeconds = getCurrentSeconds()
        playerEventsListener?.onPlayerDismiss(currentSeconds)
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds only after onPause, onStop or a retry has released the player; the context is
        // given to the application object before building.
        if (_player == null) {
            context?.let { VvsPlayerApplication.setContext(it) }
            initializePlayer(view!!.findViewById(R.id.playerView))
        }
    }

    override fun onStop() {
        super.onStop()
        // A second release after onPause finds no player. It then reports 0 to
        // onPlayerBeforeRelease and leaves the saved resume position as it was.
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        val currentSeconds = getCurrentSeconds()
        // Once onPause has released the player and told the listener, there is no position left.
        if (_player != null) playerEventsListener?.onPlayerDismiss(currentSeconds)
        releasePlayer()
    }

    override fun onDetach() {
        super.onDetach()
        // Like onStop, this usually finds the player already released by an earlier callback.
        releasePlayer()
    }

    /**
     * Stores settings for the next initializePlayer without touching a running player. Empty
     * strings and positions of 0 or less keep the current values, while playWhenReady, live and
     * captionStyle always overwrite, so leaving out captionStyle clears the style. Example:
     * SetupPlayer(resumePosition = 0) leaves a saved 125 in place.
     */
    fun SetupPlayer(uriString: String = "", resumePosition: Long = 0, playWhenReady: Boolean = true, preferredTextLanguage: String = "", subtitleUrl: String = "", live: Boolean = false, captionStyle: CaptionStyleModel? = null) {
        if (uriString.count() > 0) {
            _uriString = uriString
        }
        if (resumePosition > 0) {
            _resumePosition = resumePosition
        }
        _playWhenReady = playWhenReady
        _isLive = live
        if (preferredTextLanguage.count() > 0) {
            _preferredTextLanguage = preferredTextLanguage
        }
        if (subtitleUrl.count() > 0) {
            _subtitleUrl = subtitleUrl
        }
        _captionStyle= captionStyle
    }

    /**
     * Pause and Play set both the stored flag and the live player, so the choice also applies to
     * any player built later.
     */
    fun Pause(){
        _playWhenReady = false
        _player?.playWhenReady = false
    }

    fun Play(){
        _playWhenReady = true
        _player?.playWhenReady = true
    }

    /**
     * Runs on the UI thread because it touches views and the player; with no activity, nothing
     * runs, not even the URL change. releasePlayer stores the old media's current second, and the
     * rebuild seeks the new URL to that second when it is above 0.
     */
    fun ReplaceUrl(uriString: String){
        activity?.runOnUiThread {
            this._uriString = uriString
            this.releasePlayer()
            this.initializePlayer(view!!.findViewById(R.id.playerView))
        }
    }

    /**
     * Builds one player for _uriString and wires it into the given view. The order of steps
     * matters: the track selector gets the preferred text language before the player exists, the
     * seek to _resumePosition comes before prepare so prepare can keep that position, and the
     * listeners and progress timer are attached last. It returns at once when no URL is set; with
     * no context, _player stays null and the player calls that follow do nothing.
     */
    private fun initializePlayer(playerViewReference: PlayerView?) {
        if (_uriString.count() == 0) return

        // Each call installs a new CookieManager as the process-wide default, and that manager
        // accepts cookies only from the server that set them.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // Create standard exoplayer instance
        context?.let { context ->
            val playerBuilder = SimpleExoPlayer.Builder(context)

            val loadControl = DefaultLoadControl.Builder().createDefaultLoadControl()
            playerBuilder.setLoadControl(loadControl)

            val trackSelector = DefaultTrackSelector(context)
            this._trackSelector = trackSelector

            val parameters = trackSelector.buildUponParameters()
            // A new selector starts from _preferredTextLanguage; a choice made in the subtitle
            // menu lives only on the selector it was made on.
            val newParameters = parameters.setPreferredTextLanguage(_preferredTextLanguage).build()
            trackSelector.setParameters(newParameters)

            playerBuilder.setTrackSelector(trackSelector)

            _player = playerBuilder.build()
        }

        // One helper per player. releasePlayer stops and nulls it so the next player gets a fresh
        // one, started while the debug view is on.
        if (_player != null && playerViewReference != null && _debugViewHelper == null) {
            _debugViewHelper = DebugTextViewHelper(_player!!, playerViewReference.findViewById(R.id.debug_text_view))
            if (_debugViewHelperActivated) _debugViewHelper?.start()
        }

        // Controls stay off until updatePlayerState reaches READY, ENDED or the playing branch,
        // each of which turns useController back on.
        playerViewReference?.useController = false
        playerViewReference?.hideController()
        playerViewReference?.requestFocus()
        playerViewReference?.setPlayer(_player)
        // PlayerView hides exo_error_message on each state change unless a provider gives the text.
        playerViewReference?.setErrorMessageProvider { error -> android.util.Pair.create(0, error.message ?: "") }

        // set caption style
        val style = _captionStyle
        if (style != null) {
            // Only the text and background colours come from the model; the window and edge
            // colours are transparent, the edge type is drop shadow and the typeface is the
            // default.
            val captionStyleCompat = CaptionStyleCompat(style.textColor, style.backgroundColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, null)
            playerViewReference?.subtitleView?.setStyle(captionStyleCompat)
        }

        // hide progress for live streams, show it otherwise
        playerViewReference?.let { pv ->
            val durationTextView = pv.findViewById<TextView>(R.id.exo_duration)
            val positionTextView = pv.findViewById<TextView>(R.id.exo_position)
            val progressView = pv.findViewById<View>(R.id.exo_progress)
            // INVISIBLE, unlike GONE, keeps the bar's space in the layout, and the transparent
            // labels keep theirs too.
            if (_isLive) {
                durationTextView?.setTextColor(Color.TRANSPARENT)
                positionTextView?.setTextColor(Color.TRANSPARENT)
                progressView?.visibility = View.INVISIBLE
            } else {
                durationTextView?.setTextColor(Color.rgb(190, 190, 190))
                positionTextView?.setTextColor(Color.rgb(190, 190, 190))
                progressView?.visibility = View.VISIBLE
            }
        }

        // _resumePosition is in seconds, and both TIME_UNSET, which is negative, and 0 fail this
        // test. Example: a saved 125 seeks to 125000 ms, and prepare below is told not to reset
        // the position.
        val haveResumePosition = _resumePosition > 0
        if (haveResumePosition) {
            _player?.seekTo((_resumePosition) * 1000)
        }

        context?.let {
            // MediaSourceBuilder makes the source for the main URL, and its dataSourceFactory is
            // reused for the subtitle, so both loads go through one factory.
            val mediaSourceBuilder = MediaSourceBuilder(it)
            val mediaSource = mediaSourceBuilder.build(this._uriString)
            // Only a URL whose extension is "vtt" gets a MIME type. Any other extension leaves
            // mimeType null, and then the media is prepared without the subtitle.
            if (_subtitleUrl != null && _subtitleUrl != "") {
                // getFileExtensionFromUrl drops the query and fragment, so a name such as
                // subs.vtt?lang=en still counts as vtt.
                val subtitleUri = Uri.parse(_subtitleUrl)
                val mimeType = when {
                    MimeTypeMap.getFileExtensionFromUrl(_subtitleUrl) == "vtt" -> {
                        MimeTypes.TEXT_VTT
                    }
                    else -> {
                        null
                    }
                }
                mimeType?.let { mt ->
                    val subtitle = MediaItem.Subtitle(subtitleUri, mt, _preferredTextLanguage)
                    // The sidecar is loaded as a single sample with no set duration, and
                    // MergingMediaSource plays it alongside the main source. Its language is
                    // _preferredTextLanguage, which the selector preference then matches.
                    val subtitleSource: MediaSource = SingleSampleMediaSource.Factory(mediaSourceBuilder.dataSourceFactory).createMediaSource(subtitle, C.TIME_UNSET)
                    val mergedSource = MergingMediaSource(mediaSource, subtitleSource)

                    // The second argument resets the position only when no resume seek was made;
                    // the third, false, leaves the player state as it is.
                    _player?.prepare(mergedSource, !haveResumePosition, false)
                } ?: _player?.prepare(mediaSource, !haveResumePosition, false)
            } else {
                _player?.prepare(mediaSource, !haveResumePosition, false)
            }
        }

        _player?.playWhenReady = _playWhenReady

        // Used for diagnostics only: each callback adds a breadcrumb with error and timing detail
        // but sends no event, and capturing is left to the Player.EventListener below.
        _player?.addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, e: ExoPlaybackException) {

                val breadcrumb = Breadcrumb()
                breadcrumb.message = "LOG:WiserPlayerFragment.onPlayerError"
                val errorMessage = e.message
                if (errorMessage != null) {
                    breadcrumb.setData("error.message", errorMessage)
                }
                val errorStackTrace = e.stackTrace
                if (errorStackTrace != null) {
                    breadcrumb.setData("error.stackTrace", buildStackTraceString(errorStackTrace))
                }
                breadcrumb.setData("error.type", e.type)
                // Each typed getter is read only under its own type, because
                // ExoPlaybackException's typed getters check the type; other types add no extra
                // entry.
                when (e.type) {
                    ExoPlaybackException.TYPE_SOURCE -> {
                        breadcrumb.setData("error.sourceException", buildStackTraceString(e.sourceException.stackTrace))
                    }
                    ExoPlaybackException.TYPE_RENDERER -> {
                        breadcrumb.setData("error.rendererException", buildStackTraceString(e.rendererException.stackTrace))
                    }
                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        breadcrumb.setData("error.unexpectedException", buildStackTraceString(e.unexpectedException.stackTrace))
                    }
                }
                breadcrumb.setData("eventTime.totalBufferedDurationMs", eventTime.totalBufferedDurationMs)
                breadcrumb.setData("eventTime.currentPlaybackPositionMs", eventTime.currentPlaybackPositionMs)
                breadcrumb.setData("eventTime.eventPlaybackPositionMs", eventTime.eventPlaybackPositionMs)
                breadcrumb.setData("eventTime.realtimeMs", eventTime.realtimeMs)
                val mediaPeriodId = eventTime.mediaPeriodId
                if (mediaPeriodId != null) {
                    breadcrumb.setData("eventTime.mediaPeriodId", mediaPeriodId)
                }
                Sentry.addBreadcrumb(breadcrumb)

            }

            // Records every failed load, including ones the player goes on from, with request and
            // media detail; wasCanceled tells a cancelled load apart from a failed one.
            override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {

                val breadcrumb = Breadcrumb()
                breadcrumb.message = "LOG:WiserPlayerFragment.onLoadError"
                val errorMessage = error.message
                if (errorMessage != null) {
                    breadcrumb.setData("error.message", errorMessage)
                }
                breadcrumb.setData("error.stackTrace", buildStackTraceString(error.stackTrace))
                breadcrumb.setData("eventTime.totalBufferedDurationMs", eventTime.totalBufferedDurationMs)
                breadcrumb.setData("eventTime.currentPlaybackPositionMs", eventTime.currentPlaybackPositionMs)
                breadcrumb.setData("eventTime.eventPlaybackPositionMs", eventTime.eventPlaybackPositionMs)
                breadcrumb.setData("eventTime.realtimeMs", eventTime.realtimeMs)
                val mediaPeriodId = eventTime.mediaPeriodId
                if (mediaPeriodId != null) {
                    breadcrumb.setData("eventTime.mediaPeriodId", mediaPeriodId)
                }
                breadcrumb.setData("loadEventInfo.bytesLoaded", loadEventInfo.bytesLoaded)
                breadcrumb.setData("loadEventInfo.dataSpec", loadEventInfo.dataSpec.toString())
                breadcrumb.setData("loadEventInfo.elapsedRealtimeMs", loadEventInfo.elapsedRealtimeMs)
                breadcrumb.setData("loadEventInfo.loadDurationMs", loadEventInfo.loadDurationMs)
                breadcrumb.setData("loadEventInfo.uri", loadEventInfo.uri.toString())
                breadcrumb.setData("loadEventInfo.responseHeaders", loadEventInfo.responseHeaders.toString())
                breadcrumb.setData("mediaLoadData.dataType", mediaLoadData.dataType)
                breadcrumb.setData("mediaLoadData.mediaStartTimeMs", mediaLoadData.mediaStartTimeMs)
                breadcrumb.setData("mediaLoadData.mediaEndTimeMs", mediaLoadData.mediaEndTimeMs)
                breadcrumb.setData("mediaLoadData.trackSelectionReason", mediaLoadData.trackSelectionReason)
                breadcrumb.setData("mediaLoadData.trackType", mediaLoadData.trackType)
                breadcrumb.setData("wasCanceled", wasCanceled)
                Sentry.addBreadcrumb(breadcrumb)

            }

            override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, e: Exception) {

                val breadcrumb = Breadcrumb()
                breadcrumb.message = "LOG:WiserPlayerFragment.onDrmSessionManagerError"
                val errorMessage = e.message
                if (errorMessage != null) {
                    breadcrumb.setData("error.message", errorMessage)
                }
                val errorStackTrace = e.stackTrace
                if (errorStackTrace != null) {
                    breadcrumb.setData("error.stackTrace", buildStackTraceString(errorStackTrace))
                }
                Sentry.addBreadcrumb(breadcrumb)

            }
        })

        _player?.addListener(object : Player.EventListener {
            // The player was built on the UI thread, so its callbacks arrive there and
            // getCurrentSeconds fills in the position at once.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying = isPlaying
                val position = getCurrentSeconds()
                playerEventsListener?.onIsPlayingChanged(isPlaying, position)
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Every player state change goes through updatePlayerState, the same path the
                // retry tap uses.
                updatePlayerState(playWhenReady, playbackState)
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // not implemented
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                adjustSubtitles(trackGroups, trackSelections)
            }

            // Splits errors by cause. An HTTP status failure reaches onHttpStatusCodeError with
            // its code, for example 404, and is kept out of onPlayerError. Any other error with a
            // message or stack trace reaches onPlayerError and a captured Sentry message.
            // clearResumePosition then runs on every error.
            override fun onPlayerError(error: ExoPlaybackException) {

                val errorMessage = error.message ?: ""
                val errorStackTrace = buildStackTraceString(error.stackTrace)

                if (error.type == ExoPlaybackException.TYPE_SOURCE && error.cause is HttpDataSource.InvalidResponseCodeException) {
                    val e = error.cause as HttpDataSource.InvalidResponseCodeException
                    playerEventsListener?.onHttpStatusCodeError(e.responseCode)
                }

                if (errorMessage.isNotBlank() || errorStackTrace.isNotBlank()) {
                    // The text stays until updatePlayerState hides exo_error_message on BUFFERING,
                    // READY, ENDED or the playing path.
                    view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.text = errorMessage
                    view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.VISIBLE

                    val breadcrumb = Breadcrumb()
                    breadcrumb.message = "LOG:WiserPlayerFragment.onPlayerError"
                    breadcrumb.setData("errorMessage", errorMessage)
                    breadcrumb.setData("errorStackTrace", errorStackTrace)
                    breadcrumb.setData("errorType", error.type.toString())
                    Sentry.addBreadcrumb(breadcrumb)

                    Sentry.captureMessage("LOG:WiserPlayerFragment.onPlayerError")

                    if (error.cause !is HttpDataSource.InvalidResponseCodeException) {
                        playerEventsListener?.onPlayerError(errorMessage, errorStackTrace)
                    }
                }

                // releasePlayer writes over this again when it finds a seekable player.
                clearResumePosition()
            }
        })
        updateProgress()
    }

    /**
     * Runs on each track change. It sets the subtitle button's visibility from the text renderer's
     * support, then refills subtitlesList. With no mapped info yet, the button keeps its
     * visibility, but the list is still rebuilt.
     */
    private fun adjustSubtitles(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        _trackSelector?.getCurrentMappedTrackInfo()?.let { currentMappedTrackInfo ->
            if (currentMappedTrackInfo.getTypeSupport(C.TRACK_TYPE_TEXT) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS) {
                // Text tracks playable, show button
                layout.findViewById<TextView>(R.id.btn_subtitle).visibility = View.VISIBLE
            } else {
                // Text tracks not playable, hide button
                layout.findViewById<TextView>(R.id.btn_subtitle).visibility = View.GONE
            }
        }

        // The list holds the VTT tracks of the current media only.
        subtitlesList.clear()
        val trackGroupsTotal = trackGroups.length
        // For a length of 0, the range 0..-1 is empty, so no group is read.
        for (i in 0..trackGroupsTotal.minus(1)) {
            val group = trackGroups.get(i)
            val groupLength = group.length
            for (j in 0..groupLength.minus(1)) {
                val format = group.getFormat(j)
                // A null sampleMimeType never matches, and lowercasing lets a type written as
                // TEXT/VTT match as well.
                if (format.sampleMimeType?.lowercase() == MimeTypes.TEXT_VTT) {
                    // Entries are refilled on every onTracksChanged call; the subtitle menu
                    // collapses equal formats by id.
                    subtitlesList.add(format)
                }
            }
        }
    }

    /**
     * Public entry used by the retry tap; the fragment's view must exist.
     */
    fun initializePlayer() {
        initializePlayer(view!!.findViewById(R.id.playerView))
    }

    /**
     * The position is reported and saved into the resume fields while _player still exists; only
     * then are the helper, player and timer torn down. Repeated calls find nulls and only report 0
     * to the listener again.
     */
    fun releasePlayer() {

        val currentSeconds = getCurrentSeconds()
        playerEventsListener?.onPlayerBeforeRelease(currentSeconds)

        // Removes any track selection overrides on the outgoing selector before the reference is
        // dropped.
        _trackSelector?.buildUponParameters()?.clearSelectionOverrides()?.let { parameters ->
            _trackSelector?.setParameters(parameters)
        }
        _trackSelector = null

        timerProgress?.cancel()
        timerProgress?.purge()
        // A java.util.Timer cannot be scheduled again once cancelled, so the field is nulled and
        // updateProgress makes a new one.
        timerProgress = null

        updateResumePosition()
        _debugViewHelper?.stop()
        _player?.stop()
        _player?.release()
        _player = null
        _debugViewHelper = null
    }

    // Get the number of seconds currently.
    fun getCurrentSeconds(): Int {

        // runOnUiThread runs the block at once when already on the UI thread, so the value is
        // filled in before the return; from another thread the block is queued and 0 is returned.
        // With no player or no activity, the result is 0. Example: 125400 ms becomes 125.
        var position = 0

        _player?.let {
            activity?.runOnUiThread {
                position = (it.currentPosition / 1000).toInt()
            }
        }

        return position
    }

    /**
     * Takes whole seconds: seek(90) moves to 90000 ms.
     */
    fun seek(duration: Long){
        _player?.seekTo(duration * 1000)
    }

    /**
     * Takes an AudioManager focus code: the loss codes are negative and the gain code is positive,
     * so values of 0 or below pause and values above 0 may resume.
     */
    fun setAudioFocusState(focusChange: Int) {

        if (focusChange <= 0) {
            //FOCUS_LOST_INTERRUPTED
            if (_player?.isPlaying == true) {
                _player?.playWhenReady = false
                isPausedByCall = true
            }
        } else
        //FOCUS_GAIN
        {
            // Resumes only playback this method paused; a pause made through Pause leaves
            // isPausedByCall false.
            if (_player?.isPlaying == false && isPausedByCall) {
                isPausedByCall = false
                _player?.playWhenReady = true
            }
        }
    }

    /**
     * Stores seconds, not milliseconds, or TIME_UNSET for a window that is not seekable, in which
     * case the next build skips the seek. With no player it does nothing, so the earlier values
     * are kept.
     */
    private fun updateResumePosition() {
        _player?.let{
            _playWhenReady = it.playWhenReady
            _resumeWindow = it.currentWindowIndex
            _resumePosition = if (it.isCurrentWindowSeekable) {max(0, getCurrentSeconds()).toLong()} else {C.TIME_UNSET}
        }
    }

    /**
     * TIME_UNSET is below 0, so the next initializePlayer will not seek.
     */
    private fun clearResumePosition() {
        _resumeWindow = C.INDEX_UNSET
        _resumePosition = C.TIME_UNSET
    }

    private fun updateProgress() {
        // One timer is reused. From the first run, every 10000 ms it reports the position while
        // _isPlaying is true, on the UI thread, where getCurrentSeconds reads the player.
        if (timerProgress == null) {
            timerProgress = Timer()
        }
        // The task runs on the Timer's own background thread, and with no activity attached it
        // does nothing.
        timerProgress?.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    if (_isPlaying) {
                        val position = getCurrentSeconds()
                        playerEventsListener?.onPeriodicTimeObserverUpdate(position)
                    }
                }
            }
        }, 0, 10000)
    }

    /**
     * Drives the overlays from a player state. It first records the state and time for the idle
     * check and logs a breadcrumb. If playback is running while the spinner is still visible, it
     * clears every overlay and returns without looking at playbackState; otherwise each state sets
     * the message, spinner, controller and error text.
     */
    private fun updatePlayerState(playWhenReady: Boolean, playbackState: Int) {

        lastPlayerStateChangedTimestamp = Date()
        lastPlayerStateChanged = playbackState

        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.updatePlayerState"
        breadcrumb.setData("playbackState", getPlayerStateName(playWhenReady, playbackState) + " - " + getPlayerStateMessage(playWhenReady, playbackState))
        Sentry.addBreadcrumb(breadcrumb)

        val playerView = view!!.findViewById<PlayerView>(R.id.playerView)

        if (_isPlaying && playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility == View.VISIBLE) {
            playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE
            playerView?.findViewById<TextView>(R.id.txt_message)?.isEnabled = false
            playerView?.findViewById<TextView>(R.id.txt_message)?.text = ""
            playerView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.GONE
            playerView?.useController = true
            playerView?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
            return
        }

        when (playbackState) {
            Player.STATE_IDLE -> {
                playerView?.findViewById<TextView>(R.id.txt_message)?.isEnabled = false
                playerView?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                playerView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE
                playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.VISIBLE
                playerView?.useController = false
                playerView?.hideController()

                // Idle retry check: 3500 ms later, if nothing newer than this IDLE has been
                // recorded for at least 3000 ms, the message becomes a retry prompt. Example: IDLE
                // at t=0 and again at t=1000; the first check, at 3500, sees 2500 ms and does
                // nothing, and the second, at 4500, sees 3500 ms and shows the prompt. A BUFFERING
                // in between stops both checks.
                Handler().postDelayed({
                    // Skips the check if the fragment has lost its view by then.
                    if (view?.findViewById<PlayerView>(R.id.playerView) == null) return@postDelayed

                    if (lastPlayerStateChangedTimestamp != null && Date().time - lastPlayerStateChangedTimestamp!!.time >= 3000) {
                        if (lastPlayerStateChanged != null && lastPlayerStateChanged == Player.STATE_IDLE) {
                            // Enabling the message is what lets its click listener start a retry;
                            // every other path here disables it.
                            view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.isEnabled = true

                            // The prompt is chosen by the device language code: pt, es, or English
                            // for every other code.
                            val language = Locale.getDefault().language
                            view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text = if (language == "pt") {
                                "Ocorreu uma falha na sua conexão de internet, toque para tentar novamente."
                            } else if (language == "es") {
                                "Falla en la conexión de internet. Toca para intentar otra vez."
                            } else {
                                "Your internet connection has failed, tap to try again."
                            }

                            view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE
                            view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE

                            val breadcrumb = Breadcrumb()
                            breadcrumb.message = "LOG:WiserPlayerFragment.updatePlayerState.Handler().postDelayed"
                            view!!.findViewById<PlayerView>(R.id.playerView)?.findViewById<TextView>(R.id.txt_message)?.text?.let { it1 ->
                                breadcrumb.setData("playbackState", it1)
                            }
                            Sentry.addBreadcrumb(breadcrumb)
                        }
                    }
                }, 3500)
            }
            // Leaves the controller setting as it is, unlike READY and ENDED.
            Player.STATE_BUFFERING -> {
                playerView?.findViewById<TextView>(R.id.txt_message)?.isEnabled = false
                playerView?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                playerView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE
                playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.VISIBLE
                playerView?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
            }
            Player.STATE_READY -> {
                playerView?.findViewById<TextView>(R.id.txt_message)?.isEnabled = false
                playerView?.findViewById<TextView>(R.id.txt_message)?.text = ""
                playerView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.GONE
                playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE
                playerView?.useController = true
                playerView?.showController()
                playerView?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
            }
            Player.STATE_ENDED -> {
                playerView?.findViewById<TextView>(R.id.txt_message)?.isEnabled = false
                playerView?.findViewById<TextView>(R.id.txt_message)?.text = getPlayerStateMessage(playWhenReady, playbackState)
                playerView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.VISIBLE
                playerView?.findViewById<ProgressBar>(R.id.exo_buffering)?.visibility = View.GONE
                playerView?.useController = true
                playerView?.showController()
                playerView?.findViewById<TextView>(R.id.exo_error_message)?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the breadcrumb label for a state; READY is split by playWhenReady into playing and
     * paused.
     */
    private fun getPlayerStateName(playWhenReady: Boolean, playbackState: Int): String {
        return when (playbackState) {
            Player.STATE_IDLE -> {
                "STATE_IDLE"
            }
            Player.STATE_BUFFERING -> {
                "STATE_BUFFERING"
            }
            Player.STATE_READY -> {
                if (playWhenReady) {
                    "STATE_READY-Playing"
                } else {
                    "STATE_READY-Paused"
                }
            }
            Player.STATE_ENDED -> {
                "STATE_ENDED"
            }
            else -> {
                "Unknown($playbackState)"
            }
        }
    }

    /**
     * Builds the on-screen text. IDLE and BUFFERING both read Loading, so an idle player looks
     * like it is loading until the delayed check replaces the text.
     */
    private fun getPlayerStateMessage(playWhenReady: Boolean, playbackState: Int): String {
        return when (playbackState) {
            Player.STATE_BUFFERING, Player.STATE_IDLE -> {
                "Loading"
            }
            Player.STATE_READY -> {
                if (playWhenReady) {
                    "Playing"
                } else {
                    "Paused"
                }
            }
            Player.STATE_ENDED -> {
                "Stopped"
            }
            else -> {
                "Unknown($playbackState)"
            }
        }
    }

    companion object {

        /**
         * Logs the launch settings as a breadcrumb before building the fragment; live and
         * captionStyle are passed on but not logged.
         */
        fun newInstance(
            uriString: String = "",
            resumePosition: Long = 0,
            playWhenReady: Boolean = true,
            preferredTextLanguage: String = "",
            subtitleUrl: String = "",
            live: Boolean = false,
            captionStyle: CaptionStyleModel? = null
        ): WiserPlayerFragment {

            val breadcrumb = Breadcrumb()
            breadcrumb.message = "LOG:WiserPlayerFragment.newInstance"
            breadcrumb.setData("videoUrl", uriString)
            breadcrumb.setData("resumePosition", resumePosition)
            breadcrumb.setData("playWhenReady", playWhenReady)
            breadcrumb.setData("preferredTextLanguage", preferredTextLanguage)
            breadcrumb.setData("subtitleUrl", subtitleUrl)
            Sentry.addBreadcrumb(breadcrumb)

            return WiserPlayerFragment(uriString, resumePosition, playWhenReady, preferredTextLanguage, subtitleUrl, live, captionStyle)
        }

        /**
         * Uses all the defaults, including an empty URL, so no player is built until a URL is
         * stored and initializePlayer runs again.
         */
        fun newInstance(): WiserPlayerFragment {

            return WiserPlayerFragment()
        }

    }

}
