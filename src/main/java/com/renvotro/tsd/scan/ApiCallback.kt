/*
 * Handles Retrofit replies for three kinds of request made by ScanHandler: the warehouse list, the
 * object-type lookup for a scanned GUID, and user authentication. The kind value picks the branch,
 * and argument carries the scanned GUID used for matching, as a fallback or in error text.
 * Successful results are written into owner.settings and followed by owner.onDone. Object lookups
 * either open screens through ScanHandler helpers or start a further warehouse or login request.
 */
package com.renvotro.tsd.scan

import android.content.Intent
import com.renvotro.tsd.PickingItemsActivity
import com.renvotro.tsd.net.AuthResponse
import com.renvotro.tsd.net.ObjectTypeDto
import com.renvotro.tsd.net.WarehouseDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.TsdHelpers

/** Shared callback; [kind] 0 = warehouse lookup, 1 = object type lookup, anything else = authentication. */
internal class ApiCallback<T>(
    private val owner: ScanHandler,
    private val argument: String,
    private val kind: Int
) : Callback<T> {
    /**
     * Transport or conversion failures only produce a toast, and no settings are changed.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        owner.showToast(TsdHelpers.errorMessage(owner.appContext, t))
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        when (kind) {
            0 -> {
                // The body cast is unchecked. On an unsuccessful reply the body is null, so
                // orEmpty yields no match and the not-found toast is shown. Matching ignores case,
                // so an argument "ABC…" selects a warehouseGuid "abc…".
                val list = response.body() as List<WarehouseDto?>?
                val found =
                    list.orEmpty().firstOrNull { it?.let { it.warehouseGuid.equals(argument, ignoreCase = true) } == true }
                if (response.isSuccessful && found != null) {
                    val guid = found.warehouseGuid
                    val name = found.warehouseName
                    // Any addressMode other than the literal "none" counts as addressed.
                    val addressed = "none" != found.addressMode
                    val unitName = found.unitName
                    // Each value gets its own edit and apply. The in-memory values are visible to
                    // readers by the time onDone runs, even if disk writes are still pending.
                    owner.settings.prefs.edit().putString("warehouse_guid", guid).apply()
                    owner.settings.prefs.edit().putString("warehouse_name", name).apply()
                    owner.settings.prefs.edit().putBoolean("warehouse_addressed", addressed)
                        .apply()
                    owner.settings.prefs.edit().putString("warehouse_unit_name", unitName)
                        .apply()
                    owner.showToast("Склад: $name")
                    owner.onDone?.invoke()
                } else {
                    owner.showToast("Склад не найден: $argument")
                }
            }

            1 -> {
                val dto = response.body() as ObjectTypeDto?
                if (response.isSuccessful && dto != null) {
                    // Both order document types go to openOrder, and the five listed types go to
                    // the receipt screen. A user GUID goes through authenticate2, which does
                    // nothing but a toast if that user is already selected. Unknown types only
                    // echo their type and name.
                    when (dto.type) {
                        "Документ.ЗаказКлиента" -> ScanHandler.openOrder(
                            owner,
                            dto.guid,
                            dto.name
                        )

                        "Документ.ЗаказНаПеремещение" -> ScanHandler.openOrder(
                            owner,
                            dto.guid,
                            dto.name
                        )

                        "Документ.ПеремещениеТоваров", "Документ.ПриобретениеТоваровУслуг", "Документ.ВозвратТоваровОтКлиента", "Документ.ЗаказПоставщику", "Документ.ЗаявкаНаВозвратТоваровОтКлиента" -> ScanHandler.openReceipt(
                            owner,
                            dto.guid,
                            dto.name
                        )

                        "Документ.ОтборРазмещениеТоваров" -> {
                            val intent = Intent(owner.appContext, PickingItemsActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("order_guid", dto.guid)
                                putExtra("order_title", dto.name)
                            }
                            owner.appContext.startActivity(intent)
                        }

                        "Справочник.Склады" -> {
                            // The object's own GUID becomes the argument of a kind-0 request, so
                            // it is selected only if the returned warehouse list contains it.
                            val warehouseGuid = dto.guid
                            owner.apiClient.createService().getWarehouses(
                                owner.settings.getDecryptedPref("user_token")
                            ).enqueue(ApiCallback(owner, warehouseGuid, 0))
                        }

                        "Справочник.Пользователи" -> owner.authenticate2(dto.guid)
                        else -> owner.showToast(dto.type + ": " + dto.name)
                    }
                } else {
                    // Shown both for HTTP errors and for a successful reply with an empty body.
                    owner.showToast("Объект не найден: $argument")
                }
            }

            else -> {
                // Success needs a 2xx status, a body and a non-empty access token. When the token
                // is empty on a 2xx reply, errorBody() is null, so serverErrorMessage receives
                // null.
                val authResponse = response.body() as AuthResponse?
                if (response.isSuccessful && authResponse != null && authResponse.accessToken.isNotEmpty()) {
                    owner.settings.setEncryptedPref("user_token", authResponse.accessToken)
                    val guidAfterLogin = authResponse.user.userGuid
                    // If the server returns an empty user GUID, the scanned GUID is stored
                    // instead, so authenticate2 can still recognise a repeated scan of the same
                    // user.
                    owner.settings.userGuid =
                        if (guidAfterLogin.isNotEmpty()) guidAfterLogin else argument
                    owner.settings.userName = authResponse.user.userName
                    owner.settings.userRole = authResponse.user.role
                    owner.showToast("Пользователь: " + owner.settings.userName)
                    owner.onDone?.invoke()
                } else {
                    owner.showToast(TsdHelpers.serverErrorMessage(owner.appContext, response.errorBody()?.string()))
                }
            }
        }
    }
}
