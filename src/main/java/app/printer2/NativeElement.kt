package app.printer2

/** One element of a CPCL label as the printer draws it itself: an EG image or a B QR code. */
abstract class NativeElement
