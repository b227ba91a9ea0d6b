/*
 * Posts the login name and password as JSON, without a token, and returns the raw response.
 */
package jp.ixveno.app

import org.json.JSONObject

private suspend fun login(baseUrl: String, loginName: String, password: String): JSONObject =
    BiodiaryApi.request(baseUrl, "/api/v1/auth/login", "POST", JSONObject().put("loginName", loginName).put("password", password))
