/*
 * Asks the server at serverUrl for its status, puts a success text or the error's message into
 * serverMessage, then clears serverBusy.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// BiodiaryApi.status でサーバの状態を確認し、結果をメッセージへ反映する。
suspend fun CoroutineScope.checkServerStatus(
    serverUrl: MutableState<String>,
    serverMessage: MutableState<String>,
    serverBusy: MutableState<Boolean>,
){
    val result = runCatching { BiodiaryApi.status(serverUrl.value) }
    serverMessage.value = result.fold(
        onSuccess = { "接続できました：$it" },
        onFailure = { it.message ?: "接続できませんでした" },
    )
    // runCatching keeps a failed request from throwing past this line, so the busy flag is cleared
    // on failure too.
    serverBusy.value = false
}
