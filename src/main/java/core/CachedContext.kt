package core

import android.content.Context

/** The application context, kept by TsdApplication for code that runs without a screen. */
var cachedContext: Context? = null
