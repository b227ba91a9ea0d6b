/*
 * Draws one selectable tag chip whose toggle updates a per-group map of selected tag names, and
 * parses tag colours with a fallback.
 */
package jp.ixveno.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ObservationTagChip(
    group: UserTagGroup,
    tag: TagDefinition,
    selectedCustomTags: MutableState<Map<String, Set<String>>>,
) {
    // A group missing from the map counts as having no selected tags.
    val selected = selectedCustomTags.value[group.id].orEmpty().contains(tag.name)
    val color = tagColor(tag.colorHex)
    // Keyed on the state, group and tag so the same lambda is reused until one of them changes.
    val onToggle = remember(selectedCustomTags, group, tag) {
        {
            // Adds or removes this tag from the group's selection.
            val current = selectedCustomTags.value[group.id].orEmpty()
            val next = if (tag.name in current) current - tag.name else current + tag.name
            // Replaces the whole map so the MutableState gets a new value and recomposes; e.g.
            // {a:{x}} toggling y in group a gives {a:{x,y}}.
            selectedCustomTags.value = selectedCustomTags.value + (group.id to next)
        }
    }
    FilterChip(selected = selected, onClick = onToggle, label = { Text(tag.name) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color.copy(alpha = 0.20f), selectedLabelColor = Color.White), border = BorderStroke(1.dp, color.copy(alpha = if (selected) 0.80f else 0.35f)))
}

/** A tag's "#RRGGBB" colour; an unreadable value falls back to the default tag green. */
internal fun tagColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFF719B78))
