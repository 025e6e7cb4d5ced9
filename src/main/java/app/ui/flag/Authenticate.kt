package app.ui.flag

import app.printer.PrintErrorDialog

/** Авторизация пользователя по [userGuid]. */
data class Authenticate(val userGuid: String) : PrintErrorDialog()
