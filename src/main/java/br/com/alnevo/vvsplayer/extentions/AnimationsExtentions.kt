/*
 * Extension functions that fade any view in or out with an alpha animation; fillAfter keeps the
 * final opacity once the animation ends.
 */
package br.com.alnevo.vvsplayer.extentions

import android.view.View
import android.view.animation.AlphaAnimation

fun View.fadeIn(durationMillis: Long = 250) {
    val animation = AlphaAnimation(0.0f, 1.0f)
    animation.duration = durationMillis
    animation.fillAfter = true
    this.startAnimation(animation)
}

fun View.fadeOut(durationMillis: Long = 250) {
    val animation = AlphaAnimation(1.0f, 0.0f)
    animation.duration = durationMillis
    animation.fillAfter = true
    this.startAnimation(animation)
}
