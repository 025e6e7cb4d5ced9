/*
 * A text element with position, font, magnification, optional bold and scale.
 */
package app.printer2

data class TextCommand(
    val text: String,
    val x: Int,
    val y: Int,
    val font: Int,
    val mag: Int,
    val bold: Boolean = false,
    val scale: Float = 1f,
) : PrintElement()
