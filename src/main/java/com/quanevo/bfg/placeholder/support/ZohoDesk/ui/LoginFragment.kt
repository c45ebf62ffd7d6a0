/*
 * Checks the typed e-mail against Android's address pattern, then posts the e-mail and name as
 * JSON on an IO thread. Back on the main thread it reads the "jwt" field of the reply, passes it
 * to ZohoDeskManager and pops this screen. The submit button stays disabled while a request runs
 * and is enabled again only after a failure, whose message goes to the status line.
 */
package com.quanevo.bfg.placeholder.support.ZohoDesk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.quanevo.bfg.placeholder.support.ZohoDesk.ZohoDeskManager
import com.quanevo.cc5.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Support sign-in: asks for the player's e-mail and name, gets a JWT for them from the sign-in service
 * (address in R.string.desk_signin_url) and hands it to ZohoDeskManager, which signs in to the desk and
 * opens the portal.
 */
class LoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.desk_login_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email = view.findViewById<EditText>(R.id.desk_login_email)
        val name = view.findViewById<EditText>(R.id.desk_login_name)
        val submit = view.findViewById<Button>(R.id.desk_login_submit)
        val status = view.findViewById<TextView>(R.id.desk_login_status)
        submit.setOnClickListener {
            val mail = email.text.toString().trim()
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                status.setText(R.string.desk_login_bad_email)
                return@setOnClickListener
            }
            // Disabled before the request so repeated taps cannot send a second one; on success
            // the screen is popped instead of re-enabling it.
            submit.isEnabled = false
            status.setText(R.string.desk_login_busy)
            val url = getString(R.string.desk_signin_url)
            // Launched in the view's lifecycle scope, so the coroutine is cancelled when the view
            // is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                val jwt = try {
                    withContext(Dispatchers.IO) { requestJwt(url, mail, name.text.toString().trim()) }
                } catch (e: Exception) {
                    // Shows e.message, for example "HTTP 401 ..." from requestJwt, or the JSON
                    // error when the reply has no "jwt" field.
                    status.text = getString(R.string.desk_login_failed, e.message)
                    submit.isEnabled = true
                    return@launch
                }
                ZohoDeskManager.getInstance().registerUserWithJWT(jwt)
                parentFragmentManager.popBackStack()
            }
        }
    }

    private fun requestJwt(url: String, email: String, name: String): String {
        val body = JSONObject().put("email", email).put("name", name).toString()
            .toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} $text")
            return JSONObject(text).getString("jwt")
        }
    }
}
