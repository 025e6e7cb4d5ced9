/*
 * Lets a user log in by scanning a QR code of the form "login:" plus a user GUID, while showing a
 * list of users. onCreate shows the users cached in preferences at once, then refreshUsers fetches
 * the list from the server and rewrites the cache. processBarcode turns a scan into an
 * Authenticate, LoginMismatch or InvalidFormat result, and authenticate posts the GUID, stores the
 * returned token and user data in preferences and opens WarehouseActivity. The loading flag is set
 * by setLoading and cleared in the network callbacks, and processBarcode ignores scans while it is
 * set, including during the user refresh.
 */
package com.renvotro.tsd

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AuthRequest
import com.renvotro.tsd.net.AuthResponse
import com.renvotro.tsd.net.TsdUser
import com.renvotro.tsd.scan.BaseScanActivity2
import app.ui.flag.Authenticate
import login.InvalidFormat
import login.LoginMismatch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.AppPreferences
import util.StringUtils
import widgets.ListScreenBinding

class LoginActivity : BaseScanActivity2() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    lateinit var binding: ListScreenBinding
    private lateinit var prefs: AppPreferences
    private lateinit var apiClient: ApiClient

    /**
     * Kept in step with the adapter rows: showUsers replaces both together.
     */
    var users: List<TsdUser> = emptyList()
    /**
     * When blank, any scanned GUID is sent for authentication; when set, the scan must match it,
     * ignoring case.
     */
    var pendingUserGuid: String = ""
    private var loading: Boolean = false

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ListScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.yearPicker.text = getString(R.string.tsd_login_title)
        updateHeaderViews()
        binding.dayPicker.onItemClickListener = ItemClickRouter(this, 11)
        binding.monthNames.setOnClickListener { onClicked(it) }

        // Show cached users first, then refresh them from the server.
        val cachedUsers: List<TsdUser> = try {
            // The cache is a JSON array of users under "users_cache". A missing key becomes an
            // empty string, which Gson parses to null, so the elvis falls back to an empty list;
            // malformed JSON is caught below the same way.
            apiClient.gson.fromJson(prefs.prefs.getString("users_cache", "[]") ?: "", Array<TsdUser>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        showUsers(cachedUsers)

        refreshUsers()
    }

    @Override
    override fun processBarcode(barcode: String) {
        // Drops scans while a user refresh or an authentication request is in flight, so two
        // requests cannot overlap.
        if (loading) return

        if (barcode.startsWith("login:").not()) {
            showToast(getString(R.string.login_wrong_qr))
            return
        }
        val barcodeValue = StringUtils.stripPrefix(barcode, "login:").trim()

        // An empty scan is invalid; when a user is selected, the scanned one must match it.
        val result = if (barcodeValue.isEmpty()) {
            InvalidFormat
        } else {
            val effectiveGuid = pendingUserGuid.trim()
            if (effectiveGuid.isEmpty()) {
                Authenticate(barcodeValue)
            } else if (barcodeValue.equals(effectiveGuid, ignoreCase = true)) {
                // The stored GUID is sent rather than the scanned text, so its case is kept: with
                // pendingUserGuid "abc" and a scanned value "ABC", the request carries "abc".
                Authenticate(effectiveGuid)
            } else {
                LoginMismatch
            }
        }

        when (result) {
            is Authenticate -> authenticate(userGuid = result.userGuid)
            LoginMismatch -> showToast(getString(R.string.login_qr_mismatch))
            InvalidFormat -> showToast(getString(R.string.login_wrong_qr))
        }
    }

    private fun refreshUsers() {
        // Show the loading state only when there is nothing to display yet.
        if (users.isEmpty()) {
            // With cached users on screen, the list stays visible during the refresh and no
            // progress is shown.
            setListShown(shown = false)
            binding.monthPicker.showProgress(getString(R.string.loading_users))
        }
        // A null text only raises the loading flag; progress was already shown above if needed.
        setLoading(text = null, enabled = true)
        apiClient.createService().getUsers(prefs.getDecryptedPref("device_token")).enqueue(object : Callback<List<TsdUser>> {
            @Override
            override fun onResponse(call: Call<List<TsdUser>>, response: Response<List<TsdUser>>) {
                setLoading(text = null, enabled = false)
                val body = response.body()
                if (response.isSuccessful.not() || body == null) {
                    val error = apiClient.parseError(response.errorBody()?.string())
                    setListShown(shown = false)
                    // This hides the list even when cached users were shown, and the retry action
                    // starts another full refresh.
                    binding.monthPicker.showError(getString(R.string.login_users_error, error)) { refreshUsers() }
                    return
                }
                // The cache is rewritten only after a successful response with a body, so a failed
                // refresh keeps the previous cache.
                StringUtils.putString(prefs.prefs, "users_cache", apiClient.gson.toJson(body))
                showUsers(list = body)
            }

            @Override
            override fun onFailure(call: Call<List<TsdUser>>, throwable: Throwable) {
                // Failure clears the flag directly. Without users to show, it opens connection
                // settings but does not finish this activity, so returning lands back here.
                loading = false
                if (users.isEmpty()) {
                    binding.monthPicker.showInlineMessage(3, getString(R.string.login_no_connection))
                    showToast(getString(R.string.login_no_connection))
                    startActivity(Intent(this@LoginActivity, ConnectionSettingsActivity::class.java))
                } else {
                    showOfflineState()
                }
            }
        })
    }

    inner class UserAdapter(items: List<TsdUser>) : BaseAdapter() {
        /**
         * Copies the items, so later changes to the passed list do not shift positions under the
         * list view.
         */
        private val rows: List<TsdUser> = items.toList()

        @Override
        override fun getCount(): Int = rows.size

        @Override
        override fun getItem(position: Int): Any = rows[position]

        @Override
        override fun getItemId(position: Int): Long = position.toLong()

        @Override
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given. Name, role and role visibility are all set
            // on every call, so a reused row never keeps another user's values.
            val view = convertView ?: LayoutInflater.from(this@LoginActivity).inflate(R.layout.item_warehouse, parent, false)
            val user = rows[position]
            view.findViewById<TextView>(R.id.txtName).text = user.userName
            val role = view.findViewById<TextView>(R.id.txtAddress)
            role.text = user.role
            role.visibility = if (user.role.isEmpty()) View.GONE else View.VISIBLE
            return view
        }
    }

    private fun showUsers(list: List<TsdUser>) {
        // Kept in step with the adapter so a clicked position maps to the same user in
        // ItemClickRouter.
        users = list
        binding.dayPicker.adapter = UserAdapter(list)
        if (list.isEmpty()) {
            setListShown(shown = false)
            // An empty list hides the list view and shows an informational message in its place.
            binding.monthPicker.showInfo(getString(R.string.state_empty_generic), getString(R.string.tsd_login_title))
        } else {
            setListShown(shown = true)
        }
    }

    /**
     * Clearing the flag never hides progress; the callers replace it with the list, an error or a
     * message.
     */
    private fun setLoading(text: String?, enabled: Boolean) {
        loading = enabled
        if (enabled && text != null) {
            binding.monthPicker.showProgress(text)
        }
    }

    private fun setListShown(shown: Boolean) {
        // Hiding the list does not hide monthPicker, because callers then show progress, an error
        // or a message there.
        if (shown) binding.monthPicker.hide()
        binding.dayPicker.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun showToast(string: String) = Toast.makeText(this, string, Toast.LENGTH_LONG).show()

    /**
     * Opens warehouse selection and closes this screen without authenticating or storing a user
     * token.
     */
    private fun onClicked(view: View) {
        startActivity(Intent(this, WarehouseActivity::class.java))
        finish()
    }

    private fun authenticate(userGuid: String) {
        setLoading(text = getString(R.string.tsd_authenticating), enabled = true)
        apiClient.createService().authenticate(prefs.getDecryptedPref("device_token"), AuthRequest(userGuid)).enqueue(object : Callback<AuthResponse> {
            @Override
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                loading = false
                val body = response.body()
                // A successful response with an empty access token also counts as a failed login.
                if (response.isSuccessful.not() || body == null || body.accessToken.isEmpty()) {
                    val error = apiClient.parseError(response.errorBody()?.string())
                    binding.monthPicker.showInlineMessage(3, getString(R.string.login_error, error))
                    return
                }

                // The token is stored through the encrypted preference, while the user fields and
                // mode go to plain preferences.
                prefs.setEncryptedPref("user_token", body.accessToken)
                // Falls back to the GUID that was sent when the response carries an empty one.
                prefs.userGuid = body.user.userGuid.ifEmpty { userGuid }
                prefs.userName = body.user.userName
                prefs.userRole = body.user.role
                // The mode is trimmed, so surrounding whitespace from the server never reaches the
                // stored value.
                prefs.prefs.edit().putString("tsd_mode", body.mode.trim()).apply()
                startActivity(Intent(this@LoginActivity, WarehouseActivity::class.java))
                finish()
            }

            @Override
            override fun onFailure(call: Call<AuthResponse>, throwable: Throwable) {
                loading = false
                binding.monthPicker.showInlineMessage(3, getString(R.string.login_no_connection))
                showToast(getString(R.string.login_no_connection))
                startActivity(Intent(this@LoginActivity, ConnectionSettingsActivity::class.java))
            }
        })
    }
}
