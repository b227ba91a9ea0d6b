package jp.ixveno.app

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject

/** What the map page (assets/map.html) calls as window.IxvenoMap: the pins as JSON, and a tap on one. */
internal class MapBridge(private val pinsJson: () -> String, private val onOpen: (String) -> Unit) {
    @JavascriptInterface
    fun pins(): String = pinsJson()

    // The page calls this off the main thread.
    @JavascriptInterface
    fun open(id: String) {
        Handler(Looper.getMainLooper()).post { onOpen(id) }
    }
}

internal fun mapPinsJson(pins: List<MapPin>): String = JSONArray(pins.map { pin ->
    JSONObject()
        .put("id", pin.id)
        .put("latitude", pin.latitude)
        .put("longitude", pin.longitude)
        .put("frameColor", pin.frameColor)
        .put("photoDataUrl", pin.photoDataUrl)
        .put("ownerAvatarDataUrl", pin.ownerAvatarDataUrl)
        .put("ownerInitial", pin.ownerInitial)
}).toString()

@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun MapTab(pins: List<MapPin>, onRecord: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val json by rememberUpdatedState(remember(pins) { mapPinsJson(pins) })
    val open by rememberUpdatedState(onOpen)
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(MapBridge({ json }, { open(it) }), "IxvenoMap")
            loadUrl("file:///android_asset/map.html")
        }
    }
    DisposableEffect(webView) { WebViewDisposable(webView) }
    Column {
        Button(onClick = onRecord) { Text("観察を記録") }
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize(), update = { it.evaluateJavascript("window.showPins && showPins()", null) })
    }
}
