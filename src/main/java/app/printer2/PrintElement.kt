package app.printer2

/** One element of a label layout (QR code or text), in dots on the 464×320 landscape label. */
abstract class PrintElement
