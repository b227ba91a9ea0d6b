/*
 * Compose dispose hook that stops loading and then destroys the held WebView.
 */
package jp.ixveno.app

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class WebViewDisposable(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.stopLoading()
        webView.destroy()
    }
}
