/*
 * Posts a logout with the session token and clears the shared cached ticket only if that call
 * returns.
 */
package jp.ixveno.app

private suspend fun logout(session: BiodiarySession) {
    BiodiaryApi.request(session.baseUrl, "/api/v1/auth/logout", "POST", token = session.token)
    BiodiaryApi.cachedPiTicket = null
}
