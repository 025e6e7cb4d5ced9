/*
 * Retrofit callback for a feeder add request that reloads the given feeder's status through
 * loadFeeder whether the request succeeds, fails or returns an error response.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.FeederAddResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterAndSelectFeederCallback(private val activity: FeederInstallActivity, private val code: String) : Callback<FeederAddResponse> {
    override fun onResponse(call: Call<FeederAddResponse>, response: Response<FeederAddResponse>) = activity.loadFeeder(code)
    override fun onFailure(call: Call<FeederAddResponse>, t: Throwable) = activity.loadFeeder(code)
}
