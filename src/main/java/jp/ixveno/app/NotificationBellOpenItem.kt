/*
 * Opens the observation behind one notification: fetches the observation, marks that notification
 * read, updates the local row, closes the panel and hands the observation to the caller's
 * callback.
 */
package jp.ixveno.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun notificationBellOpenItem(context: Context, session: BiodiarySession, item: JSONObject, busy: MutableState<Boolean>, error: MutableState<String>, unread: MutableState<Int>, rows: MutableState<List<JSONObject>>, open: MutableState<Boolean>, currentOnObservation: State<(Observation) -> Unit>) {
 busy.value=true;error.value=""
 try {
  // Fetched first, so if this fails the notification stays unread and the panel stays open.
  val observation=BiodiaryApi.sharedObservation(context,session,item.getString("observationId"))
  // Marks only this item's ID, unlike the cutoff-based mark-all.
  val result=BiodiaryApi.readNotifications(session,ids=listOf(item.getLong("id")))
  unread.value=result.optInt("unreadCount").coerceAtLeast(0)
  rows.value=rows.value.map { row->
   if(row.getLong("id")==item.getLong("id")) JSONObject(row.toString()).put("read",true) else row
  }
  open.value=false
  // The callback is read from State at call time, so the latest one is used.
  currentOnObservation.value(observation)
 } catch(e:CancellationException){throw e} catch(e:Exception){error.value=e.message?:"投稿を開けませんでした"} finally{busy.value=false}
}
