/*
 * Shows a full-screen video player fragment and forwards its playback events to React Native
 * JavaScript. onCreate reads the video URL, resume position and subtitle language from the
 * launching Intent and finds the fragment in the layout. It then attaches an event listener,
 * starts playback and hides the system bars. The listener turns player callbacks into event names
 * and payloads and hands them to the two sendEvent overloads. Those overloads emit through the
 * static reactContext, which must be assigned before any event can reach JavaScript.
 */
package com.ralritor

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity

import br.com.alnevo.vvsplayer.IPlayerEvents
import br.com.alnevo.vvsplayer.WiserPlayerFragment

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

@Suppress("DEPRECATION")
class VvsPlayerViewActivity : AppCompatActivity(){

  /**
   * Companion members are static and shared by every instance of this activity; the three key
   * strings are the Intent extra names that onCreate reads.
   */
  companion object {
    val VIDEO_URL = "videoUrl"
    val VIDEO_SUBTITLE_TEXT_LANGUAGE = "subtitleTextLanguage"
    val VIDEO_RESUME_POSITION_IN_SECONDS = "resumePositionInSeconds"
    var reactContext: ReactApplicationContext? = null //Esta variável estatica recebe a referência do escopo React Native para enviar os eventos para Js
    /**
     * Reassigned on every onCreate, so it holds the fragment of the most recently created
     * activity.
     */
    var player_fragment       : WiserPlayerFragment? = null
  }

  /**
   * Together these flags hide both the status bar and the navigation bar, and the IMMERSIVE flag
   * keeps them hidden until the user swipes in from an edge.
   */
  private fun hideSystemUI(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
  }

  private fun showSystemUI(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_vvs_player_view)

    //Preenche o background por trás do player de preto e adiciona espaço
    findViewById<View>(android.R.id.content).setBackgroundColor(Color.BLACK)
    // setPadding takes raw pixels, so the black border looks larger or smaller depending on screen
    // density.
    findViewById<View>(android.R.id.content).setPadding(30, 30, 30, 40) // <= 'left', 'top', 'right', 'bottom'

    //get dos extras da Intent
    val video_url_passed_in : String? = intent.getStringExtra(VIDEO_URL)
    // If the extra is absent, the value is 0.
    val resumePositionInSecs : Long = intent.getLongExtra(VIDEO_RESUME_POSITION_IN_SECONDS, 0)
    val subtitleTextLanguage : String? = intent.getStringExtra(VIDEO_SUBTITLE_TEXT_LANGUAGE)


    val fm = supportFragmentManager
    // The cast is nullable, so if the fragment is not found in the layout, the listener and player
    // setup below are both skipped.
    player_fragment = fm.findFragmentById(R.id.wiserPlayerFragment2) as WiserPlayerFragment?

    if(player_fragment != null){
      player_fragment!!.playerEventsListener = object : IPlayerEvents {
        override fun onIsPlayingChanged(isPlaying: Boolean, currentPosition: Int) {
          val params = Arguments.createMap()
          params.putBoolean("isPlaying", isPlaying)
          sendEvent("onIsPlayingChanged", params)
          // A position is sent only when it is positive; for example, isPlaying=true with
          // currentPosition=0 emits only onIsPlayingChanged.
          if(currentPosition > 0) {
            sendEvent("onVideoProgress", currentPosition)
          }
        }
        override fun onPlayerReachedTime(timeForCallback: Int) {
          TODO("Not yet implemented")
        }

        override fun onPlayerError(errorMessage: String, errorStackTrace: String) {
          val params = Arguments.createMap()
          params.putString("errorMessage", errorMessage)
          params.putString("errorStackTrace", errorStackTrace)
          sendEvent("onPlayerError", params)
        }

        // HTTP errors reuse the onPlayerError event with the same two keys; for example, a 404
        // gives errorMessage "VVSPlayer Android error code 404".
        override fun onHttpStatusCodeError(httpErrorStatusCode: Int) {
          val params = Arguments.createMap()
          params.putString("errorMessage", "VVSPlayer Android error code $httpErrorStatusCode")
          params.putString("errorStackTrace", "Error Code $httpErrorStatusCode")
          sendEvent("onPlayerError", params)
        }

        override fun onPlayerComplete() {
          TODO("Not yet implemented")
        }

        override fun onPeriodicTimeObserverUpdate(segundos: Int) {
          if(segundos > 0)
            sendEvent("onVideoProgress", segundos)
        }

        override fun onPlayerDismiss(segundos: Int) {
          if(segundos > 0)
            sendEvent("onPlayerDismiss", segundos)
        }

        // Before the player is released, the last positive position is emitted as onTimeUpdate
        // instead of onVideoProgress.
        override fun onPlayerBeforeRelease(segundos: Int) {
          if(segundos > 0)
            sendEvent("onTimeUpdate", segundos)

        }
      }
    }

    if (video_url_passed_in != null) {
      // Without a URL the player is never set up, and a missing subtitle language is replaced by
      // an empty string.
      player_fragment?.SetupPlayer(video_url_passed_in, resumePositionInSecs, true, subtitleTextLanguage ?: "")
    }

    hideSystemUI()
  }

  /**
   * Emits through RCTDeviceEventEmitter; when reactContext is null, the safe calls drop the event
   * silently.
   */
  private fun sendEvent(@NonNull eventName: String, @Nullable params: WritableMap?) {
    reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params);
  }

  /**
   * This overload carries plain integer payloads such as positions and second counts.
   */
  private fun sendEvent(@NonNull eventName: String, @Nullable params: Int) {
    reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params);
  }

}
