package com.renvotro.tsd.ui

/** Kinds of [TsdStateView.showInlineMessage], as the screens pass them. */
object InlineStateKind {
    const val INFO = 1
    const val SUCCESS = 2
    const val ERROR = 3
}
