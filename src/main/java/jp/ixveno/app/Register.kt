/*
 * Creates an account by POSTing credentials on the IO dispatcher without any session token,
 * returning the raw response.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun BiodiaryApi.register(baseUrl: String, loginName: String, password: String, displayName: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Login and display names are trimmed, but the password is sent exactly as typed.
        request(baseUrl, "/api/v1/auth/register", "POST", JSONObject().put("loginName", loginName.trim()).put("password", password).put("displayName", displayName.trim()))
    }
