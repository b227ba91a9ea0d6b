/*
 * Reads a bundled JSON asset of releases into ReleaseHistory values and shows them in a scrollable
 * dialog. Parsing runs inside remember keyed on the context, so the asset is read on first
 * composition and reused on recompositions. Each release shows as a heading with its version and
 * shortened date, followed by one bulleted row per change. The close button and dismissing the
 * dialog both call onDismiss.
 */
package jp.ixveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray

@Composable
fun ReleaseHistoryDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current

    // Keyed only on context, so a new context triggers a re-read; any IOException or JSONException
    // thrown here propagates out of composition.
    val releases = remember(context) {
        // use closes the reader even if readText throws.
        val json = context.assets.open("release-history.json")
            .bufferedReader()
            .use { it.readText() }

        val rootArray = JSONArray(json)

        // Builds the list index by index, so entries keep their JSON array order; an empty array
        // gives an empty list and an empty dialog body.
        List(rootArray.length()) { index ->
            val releaseJson = rootArray.getJSONObject(index)
            // Each object must have a changes array and string version and date fields, or the
            // getters throw.
            val changesArray = releaseJson.getJSONArray("changes")

            ReleaseHistory(
                version = releaseJson.getString("version"),
                date = releaseJson.getString("date"),
                changes = List(changesArray.length()) { changeIndex ->
                    changesArray.getString(changeIndex)
                }
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(text = "更新履歴")
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Releases are drawn in file order with no sorting; a date whose month and day
                // parts are 03 and 05 shows as 3/5, and a non-numeric part makes toInt throw.
                releases.forEach { release ->
                    // Drop the year and strip leading zeros from month and day
                    val displayDate = release.date
                        .split("-")
                        .drop(1)
                        .joinToString("/") { it.toInt().toString() }

                    Text(
                        text = "ver${release.version}（$displayDate）",
                        style = MaterialTheme.typography.titleMedium,
                        color = SocialGold,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Bullet and text sit top-aligned in one Row, so a wrapped change keeps its
                    // bullet beside the first line.
                    release.changes.forEach { change ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "•",
                                color = Color.White,
                            )

                            Text(
                                text = change,
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "閉じる")
            }
        },
        containerColor = Color(0xFF121A00),
        titleContentColor = Color.White,
        textContentColor = Color.White
    )
}
