/*
 * Holds the server's error text from the JSON key error, empty when that key is absent.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class ApiError(@b("error") val error: String = "")
