/*
 * Wraps the app's HTTP JSON calls to a Biodiary server, each public suspend function moving to
 * Dispatchers.IO and funnelling through request, which builds the URL, adds authentication, parses
 * the body and throws IllegalStateException on a non-2xx status. Tag-group, observation,
 * notification and member-observation paths, plus every photo and avatar download, are sent
 * instead to the base URL of a Pi ticket, which is fetched once per session token, shared through
 * cachedPiTicket and sent as an X-Biodiary-Identity header in place of a Bearer token. Photos are
 * shrunk and re-encoded before upload, while downloads are written under filesDir and returned as
 * absolute paths. Small require helpers validate community responses and throw
 * IllegalArgumentException on bad data.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Biodiary サーバーと Pi 機構の API を JSON で呼び出すクライアント。 */
object BiodiaryApi {
  /**
   * Volatile so the lock-free first read in piTicket sees a ticket that another thread stored
   * inside the synchronized block.
   */
  @Volatile
  internal var cachedPiTicket: PiTicket? = null

  suspend fun status(baseUrl: String): String = withContext(Dispatchers.IO) {
    // A missing status field falls back to the default text; an unreachable server or error status
    // throws from request instead.
    request(baseUrl, "/api/status").optString("status", "使用可能")
  }

  /**
   * Returns the server's JSON unchanged; with no token given, request sends no Authorization
   * header.
   */
  suspend fun login(baseUrl: String, loginName: String, password: String): JSONObject =
    withContext(Dispatchers.IO) {
      request(
        baseUrl = baseUrl,
        path = "/api/v1/login",
        method = "POST",
        body = JSONObject()
          .put("loginName", loginName)
          .put("password", password),
      )
    }

  suspend fun register(baseUrl: String, loginName: String, password: String, displayName: String): JSONObject =
    withContext(Dispatchers.IO) {
      request(
        baseUrl = baseUrl,
        path = "/api/v1/register",
        method = "POST",
        body = JSONObject()
          .put("loginName", loginName)
          .put("password", password)
          .put("displayName", displayName),
      )
    }

  /**
   * runCatching swallows network and server errors, so a failed logout never throws to the caller.
   */
  suspend fun logout(session: BiodiarySession) {
    withContext(Dispatchers.IO) {
      runCatching {
        request(session.baseUrl, "/api/v1/logout", method = "POST", token = session.token)
      }
    }
  }

  suspend fun accountMe(session: BiodiarySession): JSONObject = withContext(Dispatchers.IO) {
    request(session.baseUrl, "/api/v1/auth/me", token = session.token)
  }

  /**
   * Throws IllegalArgumentException unless the id is BD- plus 8 to 12 hex digits and avatarVersion
   * is above 0; a blank avatarUrl falls back to the member avatar path, and a null from
   * downloadAvatar (bad path, error status, oversized or failed download) also becomes
   * IllegalArgumentException.
   */
  suspend fun accountAvatar(context: Context, session: BiodiarySession, account: JSONObject): String =
    withContext(Dispatchers.IO) {
      val accountId = account.optString("id").takeIf { it.matches(Regex("BD-[A-Fa-f0-9]{8,12}")) }
        ?: throw IllegalArgumentException("アカウントIDを確認できません")
      val version = account.optLong("avatarVersion").takeIf { it > 0L }
        ?: throw IllegalArgumentException("アイコンを確認できません")
      val path = account.optString("avatarUrl").takeIf { it.isNotBlank() }
        ?: "/api/v1/community/members/$accountId/avatar"
      requireNotNull(
        downloadAvatar(context, session, path, accountId, version),
      ) { "アイコンを取得できませんでした" }
    }

  suspend fun uploadAvatar(session: BiodiarySession, path: String): JSONObject =
    withContext(Dispatchers.IO) {
      // NO_WRAP keeps the Base64 text free of line breaks so it sits as one JSON string value.
      val image = Base64.encodeToString(photoWithoutExif(File(path)), Base64.NO_WRAP)
      request(session.baseUrl, "/api/v1/accounts/me/avatar", "PUT", JSONObject().put("image", image), session.token)
    }

  suspend fun updateAccount(session: BiodiarySession, displayName: String, message: String): JSONObject =
    withContext(Dispatchers.IO) {
      request(
        baseUrl = session.baseUrl,
        path = "/api/v1/accounts/me/profile",
        method = "PATCH",
        body = JSONObject().put("displayName", displayName).put("message", message),
        token = session.token,
      )
    }

  suspend fun communitySettings(session: BiodiarySession): JSONObject = withContext(Dispatchers.IO) {
    request(session.baseUrl, "/api/v1/community/settings", token = session.token)
  }

  suspend fun renameCommunity(session: BiodiarySession, name: String): JSONObject =
    withContext(Dispatchers.IO) {
      request(
        baseUrl = session.baseUrl,
        path = "/api/v1/community/settings",
        method = "PATCH",
        body = JSONObject().put("name", name),
        token = session.token,
      )
    }

  suspend fun putTagGroups(session: BiodiarySession, groups: List<UserTagGroup>): JSONObject =
    withContext(Dispatchers.IO) {
      // Only group and tag names are sent, in list order; each TagDefinition is reduced to its
      // name.
      val body = JSONObject().put("tagGroups", JSONArray(groups.map { JSONObject().put("name", it.name).put("tags", JSONArray(it.tags.map(TagDefinition::name))) }))
      request(session.baseUrl, "/api/v1/tag-groups", "PUT", body, session.token)
    }

  suspend fun deleteObservation(session: BiodiarySession, id: String): JSONObject =
    withContext(Dispatchers.IO) {
      // The id is checked before it is spliced into the URL, so a non-matching id throws without
      // any network call.
      require(id.matches(Regex("BD-[A-Fa-f0-9]{8,12}"))) { "観察IDが不正です" }
      request(session.baseUrl, "/api/v1/observations/$id", method = "DELETE", token = session.token)
    }

  /**
   * Runs in three steps: list the server's observations, POST one command per id carrying its
   * expectedRevision and note ids whose result is a conflict, then fetch each observation and its
   * first photo; a failure on one observation drops only that item because of runCatching.
   */
  suspend fun syncObservations(context: Context, session: BiodiarySession): List<Observation> =
    withContext(Dispatchers.IO) {
      val ids = JSONArray()
      // Observation ids are added as keys beside tagGroups, e.g. items = {"tagGroups": [],
      // "BD-0A1B2C3D": {"expectedRevision": 3}}.
      val body = JSONObject().put("items", JSONObject().put("tagGroups", JSONArray()))
      val updateIds = buildSet {
        request(session.baseUrl, "/api/v1/observations", token = session.token)
          .optJSONArray("observations")
          ?.let { values ->
            repeat(values.length()) { index ->
              val item = values.getJSONObject(index)
              // An item that yields a blank id is skipped, so it is neither sent in the command
              // nor fetched later.
              val id = item.optString("").takeIf(String::isNotBlank) ?: return@repeat
              ids.put(id)
              // optLong gives 0 when serverRevision is missing.
              body.getJSONObject("items").put(id, JSONObject().put("expectedRevision", item.optLong("serverRevision")))
            }
          }

        request(session.baseUrl, "/api/v1/commands", "POST", body, session.token)
          .optJSONObject("results")
          ?.let { results ->
            results.keys().forEach { observationId ->
              val result = results.getJSONObject(observationId)
              // Only a status of exactly "conflict" marks an id; every other status is ignored.
              if (result.optString("status") == "conflict") add(observationId)
            }
          }
      }
      // Rebuilds the ids in listing order, so the result follows the server's order minus any
      // items that failed.
      List(ids.length(), ids::optString)
        .mapNotNull { id ->
          runCatching {
            val item = request(session.baseUrl, "/api/v1/observations/$id", token = session.token)
            // The photo is saved under the observation id, so a later sync overwrites the same
            // file.
            item.toObservation { relative -> downloadPhoto(session, relative, context, id) }.copy(
              serverRevision = item.optLong("serverRevision"),
              serverUpdatedAt = item.optLong("serverUpdatedAt"),
              needsStatusUpdate = id in updateIds,
            )
          }.getOrNull()
        }
    }

  /**
   * Sharing uploads first and reads its revision from the response; unsharing sends only the
   * status change, with the revision found by the fallbacks below.
   */
  suspend fun setObservationShared(
    session: BiodiarySession,
    observation: Observation,
    shared: Boolean,
    groups: List<UserTagGroup> = emptyList(),
  ) {
    withContext(Dispatchers.IO) {
      // Checked before any upload so an invalid id never reaches a URL.
      require(observation.id.matches(Regex("BD-[A-Fa-f0-9]{8,12}"))) { "観察IDが不正です" }
      // Sharing first sends the record and its photos (EXIF removed), so the post has its content.
      val uploaded = if (shared) {
        // Each photo is encoded in photoPaths order; one unreadable file throws and aborts the
        // whole call.
        val photos = JSONArray(observation.photoPaths.map { Base64.encodeToString(photoWithoutExif(File(it)), Base64.NO_WRAP) })
        request(session.baseUrl, "/api/v1/observations/${observation.id}", "PUT", observationJson(observation).put("photos", photos), session.token)
          .optLong("serverRevision")
      } else 0L
      // Takes the first positive revision from the upload response, then the local serverRevision,
      // otherwise a GET of the observation; e.g. unsharing a record with serverRevision 0 costs
      // one extra request.
      val revision = uploaded.takeIf { it > 0L } ?: observation.serverRevision.takeIf { it > 0L }
        ?: request(session.baseUrl, "/api/v1/observations/${observation.id}", token = session.token)
          .optLong("serverRevision")
      // With the default empty groups list, every visibility group is filtered out; unsharing
      // always sends an empty array.
      request(
        baseUrl = session.baseUrl,
        path = "/api/v1/community/shared/status",
        method = "PATCH",
        body = JSONObject().put("items", JSONObject().put(observation.id, JSONObject()
          .put("shared", shared)
          .put("visibilityGroups", JSONArray(if (shared) observation.visibilityGroups.filter { it in groups.map(UserTagGroup::name) } else emptyList<String>()))
          .put("alreadyShared", observation.isShared)
          .put("expectedRevision", revision))),
        token = session.token,
      )
    }
  }

  /**
   * Throws when the id is invalid, the apiVersion is not 1, or the first photo cannot be
   * downloaded.
   */
  suspend fun sharedObservation(context: Context, session: BiodiarySession, id: String): Observation = withContext(Dispatchers.IO) {
    require(id.matches(Regex("BD-[A-Fa-f0-9]{8,12}"))) { "観察IDが不正です" }
    val body = request(session.baseUrl, "/api/v1/community/observations/$id", token = session.token)
    body.requireApiSchema()
    body.toObservation { path -> downloadPhoto(session, path, context, id) }
  }

  /**
   * Returns the cached community_photos/post-<id>.jpg when it already exists; otherwise
   * thumbnailUrl must lie under /api/v1/observations/ or downloadPhoto returns null and
   * requireNotNull throws.
   */
  suspend fun postThumbnail(context: Context, session: BiodiarySession, item: JSONObject): String = withContext(Dispatchers.IO) {
    val id = "post-" + item.requireText("id").requireCommunitySafeId()
    val destination = File(context.filesDir, "community_photos/$id.jpg")
    if (destination.exists()) return@withContext destination.absolutePath
    val path = item.requireText("thumbnailUrl")
    requireNotNull(downloadPhoto(session, path, context, id)) { "投稿写真を取得できませんでした" }
  }

  /**
   * Pages 30 at a time from offset; an accountId of BD- plus 8 to 12 uppercase hex digits matches
   * the Pi pattern in request, so the call goes through the ticket host.
   */
  suspend fun memberPosts(session: BiodiarySession, accountId: String, offset: Int = 0): JSONObject =
    withContext(Dispatchers.IO) {
      val path = "/api/v1/community/members/$accountId/observations?limit=30&offset=$offset"
      request(session.baseUrl, path, token = session.token).requireApiSchema()
    }

  /**
   * member() has already tried the avatar download, so avatarPath is an empty string when that
   * failed; a blank displayName becomes a label from the last six characters of the id, e.g.
   * BD-12AB34CD gives AB34CD.
   */
  suspend fun memberProfile(context: Context, session: BiodiarySession, accountId: String): CommunityMember =
    withContext(Dispatchers.IO) {
      val item = request(session.baseUrl, "/api/v1/community/members/$accountId", token = session.token)
        .member(context, session)
      CommunityMember(
        accountId = accountId,
        displayName = item.optString("displayName").ifBlank { "会員${accountId.takeLast(6)}" },
        message = item.optString("message").takeIf { it.isNotBlank() },
        avatarVersion = item.optLong("avatarVersion"),
        avatarPath = item.optString("avatarPath"),
        avatarUrl = item.optString("avatarUrl").takeIf { it.isNotBlank() },
      )
    }

  suspend fun joinCommunity(session: BiodiarySession, inviteCode: String): JSONObject =
    withContext(Dispatchers.IO) {
      request(
        baseUrl = session.baseUrl,
        path = "/api/v1/community/join",
        method = "POST",
        body = JSONObject().put("inviteCode", inviteCode),
        token = session.token,
      )
    }

  /**
   * Each item is validated strictly (name at most 120 characters, message at most 1000, avatar
   * paths under /api/v1/ without ".."), and one bad item throws for the whole list since map, not
   * mapNotNull, is used.
   */
  suspend fun communityMembers(context: Context, session: BiodiarySession): List<CommunityMember> =
    withContext(Dispatchers.IO) {
      val list = request(session.baseUrl, "/api/v1/community/members", token = session.token)
        .requireApiSchema()
        .requireMemberItems()
        .optJSONArray("items")
        ?: JSONArray()
      List(list.length(), list::getJSONObject).map { item ->
        val name = item.optString("name").requireCommunityText("name", 120)
        CommunityMember(
          accountId = item.optString("").requireCommunitySafeId(),
          displayName = if (name.isBlank()) "会員${item.optString("").takeLast(6)}" else name,
          message = item.optString("message").takeIf { it.isNotBlank() }?.requireCommunityText("message", 1000),
          avatarVersion = item.requireNonNegativeLong("avatarVersion"),
          avatarPath = item.optString("avatarPath").takeIf { it.isNotBlank() }?.requireCommunitySafePath("avatarPath").orEmpty(),
          avatarUrl = item.optString("avatarUrl").takeIf { it.isNotBlank() }?.requireCommunitySafePath("avatarUrl"),
        )
      }
    }

  /**
   * Shared by like and unlike through the method argument; the default GET only reads.
   */
  suspend fun likes(session: BiodiarySession, observationId: String, method: String = "GET"): JSONObject =
    withContext(Dispatchers.IO) {
      val path = "/api/v1/community/observations/$observationId/likes"
      request(session.baseUrl, path, method, token = session.token)
    }

  /**
   * Each item is rebuilt with just three fields; missing counts become 0, and an invalid
   * observationId throws for the whole summary.
   */
  suspend fun reactionSummary(session: BiodiarySession): JSONArray = withContext(Dispatchers.IO) {
    val items = request(session.baseUrl, "/api/v1/community/observations/mine/reactions", token = session.token)
      .optJSONArray("items")
      ?: JSONArray()
    JSONArray(
      List(items.length(), items::getJSONObject).map { item ->
        JSONObject()
          .put("observationId", item.optString("observationId").requireCommunitySafeId())
          .put("likes", item.optInt("likes"))
          .put("comments", item.optInt("comments"))
      },
    )
  }

  /**
   * before is a paging cursor; null fetches the newest page with no query string.
   */
  suspend fun notifications(session: BiodiarySession, before: Long? = null): JSONObject = withContext(Dispatchers.IO) {
    val query = before?.let { "?before=$it" }.orEmpty()
    request(session.baseUrl, "/api/v1/notifications$query", token = session.token)
  }

  suspend fun readNotifications(session: BiodiarySession, ids: List<Long> = emptyList(), throughId: Long? = null): JSONObject = withContext(Dispatchers.IO) {
    // org.json drops a key whose value is null, so throughId is left out when not given.
    val body = JSONObject().put("ids", JSONArray(ids)).put("throughId", throughId)
    request(session.baseUrl, "/api/v1/notifications/read", "PUT", body, session.token)
  }

  /**
   * Requires apiVersion 1 and a comments array in the response, otherwise
   * IllegalArgumentException.
   */
  suspend fun comments(session: BiodiarySession, observationId: String, before: String? = null): JSONObject = withContext(Dispatchers.IO) {
    val query = before?.let { "?before=$it" }.orEmpty()
    request(session.baseUrl, "/api/v1/community/observations/$observationId/comments$query", token = session.token)
      .requireApiSchema()
      .requireCommentPage()
  }

  /**
   * A null parentId is left out of the body, which posts a top-level comment.
   */
  suspend fun postComment(session: BiodiarySession, observationId: String, body: String, parentId: String?): JSONObject = withContext(Dispatchers.IO) {
    request(session.baseUrl, "/api/v1/community/observations/$observationId/comments", "POST", JSONObject().put("body", body).put("parentId", parentId), session.token)
  }

  suspend fun deleteComment(session: BiodiarySession, observationId: String, commentId: String): JSONObject = withContext(Dispatchers.IO) {
    request(session.baseUrl, "/api/v1/community/observations/$observationId/comments/$commentId", "DELETE", token = session.token)
  }

  suspend fun editComment(session: BiodiarySession, observationId: String, commentId: String, body: String): JSONObject = withContext(Dispatchers.IO) {
    request(session.baseUrl, "/api/v1/community/observations/$observationId/comments/$commentId", "PATCH", JSONObject().put("body", body), session.token)
  }

  suspend fun like(session: BiodiarySession, observationId: String): JSONObject = likes(session, observationId, "PUT")

  suspend fun unlike(session: BiodiarySession, observationId: String): JSONObject = likes(session, observationId, "DELETE")

  // The community paths answer with apiVersion 1; a missing one counts as 1.
  private fun JSONObject.requireApiSchema(): JSONObject = apply {
    // optInt returns the default 1 when apiVersion is missing, so only an explicit other value
    // fails.
    require(optInt("apiVersion", 1) == 1) { "サーバーの応答形式に対応していません" }
  }

  /**
   * Fails when items is absent or not an array.
   */
  private fun JSONObject.requireMemberItems(): JSONObject = apply {
    requireNotNull(optJSONArray("items")) { "メンバー一覧を読み取れませんでした" }
  }

  private fun JSONObject.requireCommentPage(): JSONObject = apply {
    requireNotNull(optJSONArray("comments")) { "コメントを読み取れませんでした" }
  }

  /**
   * Returns the text, or throws IllegalArgumentException naming the field when it is missing or
   * blank.
   */
  private fun JSONObject.requireText(name: String): String =
    optString(name).takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("$name がありません")

  private fun String.requireCommunitySafeId(): String = also {
    // Allows 1 to 80 letters, digits, underscores or hyphens, e.g. BD-1A2B3C4D passes and a/b
    // fails.
    require(it.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "IDが不正です" }
  }

  private fun String.requireCommunityText(name: String, maxLength: Int): String = also {
    // Length is counted in UTF-16 chars.
    require(it.length <= maxLength) { "$name が長すぎます" }
  }

  private fun JSONObject.requireNonNegativeLong(name: String): Long =
    optLong(name).also { require(it >= 0L) { "$name が不正です" } }

  private fun String.requireCommunitySafePath(name: String): String = also {
    // Accepts only paths under /api/v1/ with no ".." segment.
    require(it.startsWith("/api/v1/") && !it.contains("..")) { "$name が不正です" }
  }

  // The "member" object of a profile, with avatarPath set when its avatar could be downloaded.
  private fun JSONObject.member(context: Context, session: BiodiarySession): JSONObject =
    getJSONObject("member").also { item ->
      val accountId = item.optString("accountId").requireCommunitySafeId()
      // Mutates the nested member object in place; a blank avatarUrl or a failed download leaves
      // avatarPath unset, and a missing member object throws JSONException.
      item.optString("avatarUrl").takeIf { it.isNotBlank() }
        ?.let { downloadAvatar(context, session, it, accountId, item.optLong("avatarVersion")) }
        ?.let { item.put("avatarPath", it) }
    }

  // A post as the server sends it; only its first photo is downloaded.
  private fun JSONObject.toObservation(download: (String) -> String?): Observation {
    // The first non-blank entry of photoUrls wins; otherwise the single photoUrl field is used.
    val photoUrl = optJSONArray("photoUrls")?.optString(0)?.takeIf { it.isNotBlank() } ?: optString("photoUrl")
    val owner = optJSONObject("owner") ?: JSONObject()
    // A null array gives an empty list, and blank entries are dropped.
    fun strings(array: JSONArray?) = List(array?.length() ?: 0) { array!!.optString(it) }.filter(String::isNotBlank)
    // A null from download turns into IllegalStateException, so no Observation is built without a
    // local photo.
    return Observation(
      id = requireText("id").requireCommunitySafeId(),
      name = optString("name"),
      photoPath = download(photoUrl) ?: error("写真を取得できませんでした。再試行してください"),
      dateMillis = optLong("dateMillis"),
      latitude = optDouble("latitude", 0.0),
      longitude = optDouble("longitude", 0.0),
      place = optString("place"),
      comment = optString("comment"),
      category = LifeCategory.fromStorage(optString("category")),
      species = optString("species"),
      speciesScientificName = optString("speciesScientificName"),
      genus = optString("genus"),
      family = optString("family"),
      order = optString("order"),
      tags = strings(optJSONArray("tags")),
      tagValues = optJSONObject("tagValues")?.let { values -> values.keys().asSequence().associateWith { strings(values.optJSONArray(it)) } }.orEmpty(),
      isShared = optBoolean("shared"),
      ownerAccountId = owner.optString("accountId"),
      ownerLoginName = owner.optString("loginName"),
      locationPrivate = optBoolean("locationPrivate"),
      prefecture = optString("prefecture"),
      postedAt = optLong("createdAt"),
      likeCount = optInt("likeCount"),
      likedByMe = optBoolean("likedByMe"),
    )
  }

  /**
   * Only member avatar paths are fetched; the file is named <id>-<version>.jpg, so a new version
   * gets a new file.
   */
  internal fun downloadAvatar(context: Context, session: BiodiarySession, path: String, id: String, version: Long): String? {
    if (!path.startsWith("/api/v1/community/members/") || path.contains("..") || !path.endsWith("/avatar")) return null
    // Outside the try, so a failure fetching the ticket propagates instead of returning null.
    val ticket = piTicket(session.baseUrl, session.token)
    val connection = (URL(ticket.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
      connectTimeout = 12_000; readTimeout = 20_000; setRequestProperty("X-Biodiary-Identity", ticket.identity)
    }
    return try {
      // A declared length above 1,000,000 bytes is rejected before anything is read.
      if (connection.responseCode !in 200..299 || connection.contentLengthLong > 1_000_000L) return null
      val directory = File(context.filesDir, "community_avatars").apply { mkdirs() }
      val destination = File(directory, "$id-$version.jpg")
      // copyTo streams the whole body straight into the destination file.
      connection.inputStream.use { input -> destination.outputStream().use(input::copyTo) }
      destination.absolutePath
    } catch (e: Exception) { null } finally { connection.disconnect() }
  }

  /**
   * expiresAt is in seconds (piTicket multiplies it by 1000); sessionToken ties the ticket to the
   * session that fetched it.
   */
  internal data class PiTicket(
    val baseUrl: String,
    val identity: String,
    val expiresAt: Long,
    val sessionToken: String,
  )

  // 同じセッションで期限まで15秒以上残るチケットは使い回す。
  private fun piTicket(baseUrl: String, token: String): PiTicket {
    /**
     * Lock-free fast path; a ticket from another token or one due to expire within 15 seconds
     * falls through to the lock.
     */
    cachedPiTicket
      ?.takeIf { it.sessionToken == token && it.expiresAt * 1_000L > System.currentTimeMillis() + 15_000L }
      ?.let { return it }
    /**
     * Rechecking inside the lock lets concurrent callers share one ticket fetch.
     */
    return synchronized(BiodiaryApi) {
      cachedPiTicket
        ?.takeIf { it.sessionToken == token && it.expiresAt * 1_000L > System.currentTimeMillis() + 15_000L }
        ?.let { return@synchronized it }
      // This path does not match the Pi routes in request, so it goes to the plain base URL with a
      // Bearer token; a missing field throws JSONException and nothing is cached.
      val ticket = request(baseUrl, "/api/v1/auth/pi-ticket", token = token)
      PiTicket(
        baseUrl = ticket.getString("baseUrl"),
        identity = ticket.getString("identity"),
        expiresAt = ticket.getLong("expiresAt"),
        sessionToken = token,
      ).also { cachedPiTicket = it }
    }
  }

  internal fun request(
    baseUrl: String,
    path: String,
    method: String = "GET",
    body: JSONObject? = null,
    token: String? = null,
  ): JSONObject {
    // Trims whitespace and trailing slashes so appending the path gives exactly one slash.
    val root = baseUrl.trim().trimEnd('/')
    require(root.startsWith("https://", true) || root.startsWith("http://", true)) {
      "接続先URLは https:// から入力してください"
    }
    check(
      !root.startsWith("http://", true) ||
        root.contains("localhost") ||
        root.contains(""),
    ) { "インターネット経由の接続には https:// が必要です" }
    // Query strings are stripped before the member pattern is checked, e.g.
    // /api/v1/community/members/BD-0A1B2C3D/observations?limit=30 matches, while lowercase hex
    // does not.
    val usePi = token != null &&
      (path.startsWith("/api/v1/tag-groups") || path.startsWith("/api/v1/observations") || path.startsWith("/api/v1/notifications") || Regex("/api/v1/community/members/BD-[A-F0-9]{8,12}/observations").matches(path.substringBefore('?')))
    // usePi already requires a non-null token, which the !! relies on.
    val ticket = if (usePi) piTicket(root, token!!) else null
    val effectiveBase = ticket?.baseUrl?.trimEnd('/') ?: root
    val url = URL(effectiveBase + path)
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 12_000
      readTimeout = 20_000
      setRequestProperty("Accept", "application/json")
      // A request carries either the ticket identity or a Bearer token, never both.
      if (ticket != null) setRequestProperty("X-Biodiary-Identity", ticket.identity)
      else if (token != null) setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        // doOutput must be set before the output stream is opened.
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
      }
    }
    try {
      body?.let {
        // The body is written before responseCode is read, because reading the code sends the
        // request.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val status = connection.responseCode
      // errorStream can be null, which leaves the body as an empty string.
      val responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader(Charsets.UTF_8)
        ?.use { it.readText() }
        .orEmpty()
      // An empty or non-JSON body becomes an empty object, so a 2xx reply with no JSON still
      // succeeds.
      val json = runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
      if (status !in 200..299) {
        // The server's error field is shown when present; otherwise a generic message with the
        // HTTP status.
        throw IllegalStateException(
          json.optString("error").ifBlank {
            "サーバーとの通信に失敗しました（$status"
          },
        )
      }
      return json
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Builds the upload body; latitude and longitude come from mapPoint() rather than the raw
   * fields.
   */
  private fun observationJson(item: Observation): JSONObject = JSONObject().apply {
    val capital = item.mapPoint()
    put("", item.id)
    put("name", item.name)
    put("dateMillis", item.dateMillis)
    put("photoCount", item.photoPaths.size)
    put("latitude", capital.latitude)
    put("longitude", capital.longitude)
    // A location-private record sends an empty place.
    put("place", if (item.locationPrivate) "" else item.place)
    put("locationPrivate", item.locationPrivate)
    put("prefecture", item.prefecture)
    put("comment", item.comment)
    // Category travels as the enum constant's name.
    put("category", item.category.name)
    put("species", item.species)
    put("speciesScientificName", item.speciesScientificName)
    put("genus", item.genus)
    put("family", item.family)
    put("order", item.order)
    put("tags", JSONArray(item.tags))
    put("tagValues", JSONObject().apply {
      // Each tag value list becomes a JSON array under its tag key.
      for ((key, value) in item.tagValues) put(key, JSONArray(value))
    })
  }

  private fun photoWithoutExif(file: File): ByteArray {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only width and height are filled in; no pixels are allocated.
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // 長辺が1800px以下になるまで縮小倍率を上げる。
    var sample = 1
    // E.g. 4000x3000 gives sample 1 (4000 > 1800), then 2 (2000 > 1800), then 4 (1000), so the
    // long side decodes at about 1000px.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1800) sample *= 2
    val source = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
      ?: error("写真を読み込めませんでした")
    val orientation = runCatching {
      // Any read error or missing tag is treated as orientation 1, normal.
      ExifInterface(file.absolutePath).getAttributeInt("Orientation", 1)
    }.getOrDefault(1)
    val matrix = exifMatrix(orientation)
    // An identity matrix means no rotation or flip, so the decoded bitmap is reused.
    val oriented = if (matrix.isIdentity) {
      source
    } else {
      // filter = true smooths the pixels when rotating or scaling.
      Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
    // 再エンコードすることで EXIF を取り除く。
    val bytes = ByteArrayOutputStream().use { stream ->
      oriented.compress(Bitmap.CompressFormat.JPEG, 85, stream)
      stream.toByteArray()
    }
    // Checked so the source bitmap is never recycled twice when no transform was applied.
    if (oriented !== source) oriented.recycle()
    source.recycle()
    return bytes
  }

  internal fun downloadPhoto(session: BiodiarySession, relativePath: String, context: Context, observationId: String): String? {
    // Only observation photo paths are fetched; anything else returns null without a request.
    if (!relativePath.startsWith("/api/v1/observations/") || relativePath.contains("..")) return null
    val ticket = piTicket(session.baseUrl, session.token)
    val connection = (URL(ticket.baseUrl.trimEnd('/') + relativePath).openConnection() as HttpURLConnection).apply {
      connectTimeout = 12_000; readTimeout = 30_000; setRequestProperty("X-Biodiary-Identity", ticket.identity)
    }
    return try {
      if (connection.responseCode !in 200..299) return null
      // Extension comes from the MIME type before any parameters, e.g. image/png; charset=x gives
      // png; other types give jpg.
      val extension = when (connection.contentType?.substringBefore(';')?.lowercase()) { "image/png" -> "png"; "" -> ""; else -> "jpg" }
      val directory = File(context.filesDir, "community_photos").apply { mkdirs() }
      val destination = File(directory, "$observationId.$extension")
      // The temp file sits in the target directory, so renameTo moves it within one directory and
      // a partial download never appears under the final name.
      val temporary = File.createTempFile(".download-", ".tmp", directory)
      try {
        connection.inputStream.use { input -> temporary.outputStream().use(input::copyTo) }
        // An empty body throws, which the outer catch turns into null.
        require(temporary.length() > 0L) { "写真が空です" }
        check(temporary.renameTo(destination)) { "写真を保存できませんでした" }
        destination.absolutePath
      } finally { temporary.delete() }
    } catch (e: Exception) { null } finally { connection.disconnect() }
  }
}
