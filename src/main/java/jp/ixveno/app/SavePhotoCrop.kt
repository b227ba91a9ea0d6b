/*
 * Writes the crop on Dispatchers.IO and then updates the state on the caller's dispatcher. It
 * clears the saving flag and then either passes the new Uri to onCropped or sets the failure flag.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePhotoCrop(
    onCropped: (Uri) -> Unit,
    context: Context,
    sourceUri: Uri,
    source: Bitmap,
    bounds: Rect,
    savingState: MutableState<Boolean>,
    cropFailedState: MutableState<Boolean>,
) {
    // The write blocks, so it runs off the caller's thread.
    val croppedUri = withContext(Dispatchers.IO) {
        writePhotoCrop(context, sourceUri, source, bounds)
    }
    // Cleared on both outcomes so that saving never stays on.
    savingState.value = false
    if (croppedUri == null) {
        cropFailedState.value = true
    } else {
        onCropped(croppedUri)
    }
}
