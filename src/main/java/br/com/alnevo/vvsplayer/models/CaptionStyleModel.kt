/*
 * Immutable pair of text and background colour values for caption styling.
 */
package br.com.alnevo.vvsplayer.models

data class CaptionStyleModel(val textColor: Int, val backgroundColor: Int)
