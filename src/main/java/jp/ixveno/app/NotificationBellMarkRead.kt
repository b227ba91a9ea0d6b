/*
 * Marks every notification up to the newest shown ID as read on the server, then mirrors that in
 * the local rows.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

// 表示中の最新通知ID以下をすべて既読にする
internal suspend fun notificationBellMarkRead(session: BiodiarySession, busy: MutableState<Boolean>, error: MutableState<String>, newest: MutableLongState, unread: MutableState<Int>, rows: MutableState<List<JSONObject>>) {
 busy.value=true;error.value=""
 try {
  // Captured once so the server request and the local update share one cutoff.
  val cutoff=newest.longValue
  val result=BiodiaryApi.readNotifications(session,throughId=cutoff)
  // optInt yields 0 when the field is missing, and negatives are clamped to 0.
  unread.value=result.optInt("unreadCount").coerceAtLeast(0)
  // Copies each matched row before setting read so the old list's objects are untouched; rows
  // newer than the cutoff stay as they are.
  rows.value=rows.value.map { item-> if(item.getLong("id")<=cutoff) JSONObject(item.toString()).put("read",true) else item }
 } catch(e:CancellationException){throw e} catch(e:Exception){error.value=e.message?:"既読にできませんでした"} finally{busy.value=false}
}
