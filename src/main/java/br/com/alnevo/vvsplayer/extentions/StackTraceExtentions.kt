/*
 * Joins stack trace elements into text, one per line with a trailing newline; a null or empty
 * array yields an empty string.
 */
package br.com.alnevo.vvsplayer.extentions

fun buildStackTraceString(stackTrace: Array<java.lang.StackTraceElement>?) : String{
    val accumulator = StringBuilder();
    if (stackTrace != null && stackTrace.isNotEmpty()) {
        for (ste in stackTrace) {
            accumulator.append(ste.toString())
            accumulator.append("\n")
        }
    }

    return accumulator.toString()
}
