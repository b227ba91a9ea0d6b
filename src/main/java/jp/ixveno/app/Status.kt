/*
 * Reads the "service" name from the status endpoint, passing no token.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun status(baseUrl: String): String = withContext(Dispatchers.IO) {
    BiodiaryApi.request(baseUrl, "/api/v1/status").optString("service")
}
