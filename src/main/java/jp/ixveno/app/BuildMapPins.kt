/*
 * Turns the visible observations into map pins, matching each one's owner among the community
 * members by account id. Photos and owner avatars are embedded as base64 data URLs through
 * photoDataUrl, and category colours become "#RRGGBB" strings through toMapHex. Avatar URLs are
 * computed once per member before the pin loop, not once per observation.
 */
package jp.ixveno.app

import android.util.Base64
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.File

// コミュニティマップ表示用のピン一覧を構築する。
internal fun buildMapPins(
  members: List<CommunityMember>,
  visibleObservations: List<Observation>,
): List<MapPin> {
  // associateBy keeps the last member when two members share an accountId.
  val membersByAccountId = members.associateBy { member -> member.accountId }
  // アバター画像URLはメンバー単位で先に求める。
  val avatarUrlByAccountId = membersByAccountId.mapValues { (_, member) ->
    member.avatarPath.takeIf { it.isNotBlank() }?.let { photoDataUrl(it) }
  }
  return visibleObservations.map { observation ->
    val point = observation.mapPoint()
    val owner = membersByAccountId[observation.ownerAccountId]
    MapPin(
      id = observation.id,
      latitude = point.latitude,
      longitude = point.longitude,
      frameColor = getColor(observation.category).toMapHex(),
      photoDataUrl = photoDataUrl(observation.photoPath),
      ownerAvatarDataUrl = if (observation.isShared) avatarUrlByAccountId[observation.ownerAccountId] else null,
      ownerInitial = if (observation.isShared && observation.ownerAccountId.isNotBlank()) {
        // The initial is the first letter of the display name, or of the login name when the
        // display name is blank, uppercased. For example, "" and "taro" give "T". An unknown owner
        // or an empty name gives "?".
        owner?.let { it.displayName.ifBlank { it.loginName } }?.firstOrNull()?.toString()?.uppercase() ?: "?"
      } else null,
    )
  }
}

/** "#RRGGBB" for the map page. */
internal fun Color.toMapHex(): String = String.format("#%06X", toArgb() and 0xFFFFFF)

/** The file as a data: URL the map page can show without file access; null when it can't be read. */
internal fun photoDataUrl(path: String): String? = runCatching {
  // A missing or unreadable file makes readBytes throw, which runCatching turns into null.
  val file = File(path)
  // Any extension other than png is labelled image/jpeg, and the check ignores case. For example,
  // "a.PNG" gives image/png and "a.webp" gives image/jpeg.
  val type = if (file.extension.equals("png", true)) "image/png" else "image/jpeg"
  "data:$type;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}.getOrNull()
