/*
 * Returns whatever decodeOrientedBitmap yields for the Uri, which may be null.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

fun decodePhotoForCrop(context: Context, sourceUri: Uri): Bitmap? =
    decodeOrientedBitmap(context, sourceUri)
