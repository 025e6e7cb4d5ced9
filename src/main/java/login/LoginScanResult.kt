package login

import app.printer.PrintErrorDialog

/** A scanned login: code of another user than the one chosen in the list. */
object LoginMismatch : PrintErrorDialog()

/** A login: code with nothing after the prefix. */
object InvalidFormat : PrintErrorDialog()
