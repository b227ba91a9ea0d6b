package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/** EXIF の向き（1〜8）を画像に当てる変換。 */
internal fun exifMatrix(orientation: Int) = Matrix().apply {
    when (orientation) {
        2 -> postScale(-1f, 1f)
        3 -> postRotate(180f)
        4 -> postScale(1f, -1f)
        6 -> postRotate(90f)
        8 -> postRotate(270f)
    }
}

/** Decodes the image at uri upright, as its EXIF orientation says; null when it can't be read. */
fun decodeOrientedBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    val source = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
    val orientation = runCatching {
        context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
    }.getOrNull() ?: 1
    val matrix = exifMatrix(orientation)
    if (matrix.isIdentity) source
    else Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also { if (it !== source) source.recycle() }
}.getOrNull()

/** Writes the part of source inside bounds to a JPEG in the cache and gives its Uri; null on failure. */
fun writeCrop(context: Context, sourceUri: Uri, source: Bitmap, bounds: Rect): Uri? = runCatching {
    val area = Rect(bounds)
    require(area.intersect(0, 0, source.width, source.height) && !area.isEmpty) { "切り抜き範囲が画像の外です" }
    val cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height())
    val directory = File(context.cacheDir, "crops").apply { mkdirs() }
    val output = File(directory, "${sourceUri.lastPathSegment.orEmpty().substringBeforeLast('.').takeLast(40)}-${UUID.randomUUID()}.jpg")
    try {
        output.outputStream().use { check(cropped.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
    } finally {
        if (cropped !== source) cropped.recycle()
    }
    Uri.fromFile(output)
}.getOrNull()

/** The shooting date and place that the photo's EXIF holds; the date falls back to now. */
internal fun readPhotoMetadata(context: Context, uri: Uri): PhotoMetadata {
    val exif = runCatching { context.contentResolver.openInputStream(uri)?.use(::ExifInterface) }.getOrNull()
    val date = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif?.getAttribute(ExifInterface.TAG_DATETIME)
    val millis = date?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }.getOrNull() }
    return PhotoMetadata(millis ?: System.currentTimeMillis(), exif?.latLong?.let { GeoPoint(it[0], it[1]) })
}
