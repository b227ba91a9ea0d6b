package jp.ixveno.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun memberProfileDialogLambda(
    scope: CoroutineScope,
    onObservation: (JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    session: BiodiarySession,
    item: JSONObject
) {
    scope.launch(block = MemberProfileDialogCoroutine(onObservation, busy, error, context, session, item))
}

private fun remotePostTileLambda1(thumbnail: MutableState<String?>): String? = thumbnail.value

private fun remotePostTileLambda2(thumbnail: MutableState<String?>, path: String?) {
    thumbnail.value = path
}

private val SocialGold = Color(0xFFD9D917)

@Composable
private fun RemotePostTile(
    item: JSONObject,
    session: BiodiarySession,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val category = LifeCategory.fromStorage(item.optString("category"))
    val id = item.optString("id")
    // Keyed on id, so a tile reused for another post starts empty instead of showing the previous
    // post's thumbnail.
    val thumbnail = remember(id) { mutableStateOf<String?>(null) }
    // Restarts, cancelling any running load, when the post or the session token changes.
    LaunchedEffect(id, session.token) {
        // Any failure becomes null, so the tile falls back to border and name only.
        val result = runCatching {
            BiodiaryApi.postThumbnail(context, session, item)
        }
        remotePostTileLambda2(thumbnail, result.getOrNull())
    }
    // clickable follows clip so the ripple keeps the rounded corners, and precedes padding so the
    // padded edge is clickable too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(Color.White.copy(alpha = 0.05f))
            .padding(2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Square area, as wide as the column, framed in the category colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .border(2.dp, category.color, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            val imagePath = remotePostTileLambda1(thumbnail)
            // Stays empty until a path arrives, and for good if loading failed.
            if (imagePath != null) {
                AsyncImage(
                    model = File(imagePath),
                    contentDescription = item.optString("name"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            text = item.optString("name"),
            color = SocialGold,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
