/*
 * Gson-serialized body that registers a device, sending its id, name and provisioning key, all of
 * them required.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class RegisterDeviceRequest(
  @field:SerializedName("device_id") val deviceId: String,
  @field:SerializedName("device_name") val deviceName: String,
  @field:SerializedName("provisioning_key") val provisioningKey: String
)
