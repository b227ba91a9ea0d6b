package jp.ixveno.app

// コミュニティマップ表示用のピン一覧を構築する。
internal fun buildMapPins(
  members: List<CommunityMember>,
  visibleObservations: List<Observation>,
): List<MapPin> {
  // If two members share an account ID, the later one wins.
  val membersByAccountId = members.associateBy { member -> member.accountId }
  // アバター画像URLはメンバー単位で先に求める。
  val avatarUrlByAccountId = membersByAccountId.mapValues { (_, member) ->
    member.avatarPath.takeIf { it.isNotBlank() }?.let { photoDataUrl(it) }
  }
  // One pin per observation, in input order.
  return visibleObservations.map { observation ->
    val point = mapPoint(observation)
    val owner = membersByAccountId[observation.ownerAccountId]
    // Avatar and initial are set only for shared observations.
    MapPin(
      observationId = observation.id,
      latitude = point.latitude,
      longitude = point.longitude,
      colorHex = getColor(observation.category).toMapHex(),
      photoUrl = photoDataUrl(observation.photoPath),
      ownerAvatarUrl = if (observation.isShared) avatarUrlByAccountId[observation.ownerAccountId] else null,
      ownerInitial = if (observation.isShared && observation.ownerAccountId.isNotBlank()) {
        // "?" when the owner is unknown or both names are blank; "sato" gives "S".
        owner?.let { it.displayName.ifBlank { it.loginName } }?.firstOrNull()?.toString()?.uppercase() ?: "?"
      } else null,
    )
  }
}
