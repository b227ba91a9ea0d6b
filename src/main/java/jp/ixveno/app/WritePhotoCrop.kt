/*
 * Returns writeCrop's Uri unchanged; savePhotoCrop treats a null result as a failed crop.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri

fun writePhotoCrop(context: Context, sourceUri: Uri, source: Bitmap, bounds: Rect): Uri? =
    writeCrop(context, sourceUri, source, bounds)
