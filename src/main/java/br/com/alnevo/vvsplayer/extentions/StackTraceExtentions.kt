package br.com.alnevo.vvsplayer.extentions

/**
 * A null or empty array gives an empty string; every frame line ends with a newline.
 */
fun Array<java.lang.StackTraceElement>?.buildStackTraceString() : String{
    val accumulator = StringBuilder();
    if (this != null && this.isNotEmpty()) {
        for (ste in this) {
            accumulator.append(ste.toString())
            accumulator.append("\n")
        }
    }

    return accumulator.toString()
}
