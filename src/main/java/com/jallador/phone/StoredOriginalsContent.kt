/*
 * Renders the body of the stored-originals screen as one scrolling list. The list holds a
 * storage-usage header, a block for the current operation's progress, notice and error, one card
 * per entry of originals, and a load-more button. The class keeps no state of its own. It reads
 * the shared MutableState objects during composition, so any change made to them elsewhere
 * recomposes the affected items. Button clicks pass those same states, along with scope, alive,
 * generation and endpoint, to downloadOriginal, replaceOriginal and loadStoredOriginals, or set
 * deleting. Each button here is disabled while busy.value is true.
 */
package com.jallador.phone

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references passed in by StoredOriginalsScaffold, so building a new instance on every
 * recomposition loses nothing: all mutable data lives in the MutableState and MutableIntState
 * objects shared with the top bar and the action functions. The states page, originals,
 * loadedPages, busy, operation, notice and error are read here to decide what to draw. The states
 * saved, savedMatchesUpload and folder are only forwarded to replaceOriginal. The state deleting
 * is only written.
 */
internal class StoredOriginalsContent(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val alive: AtomicBoolean,
    private val api: Api,
    private val user: String,
    private val space: String,
    private val onChange: () -> Unit,
    private val folder: File,
    private val page: MutableState<StoredOriginalPage?>,
    private val busy: MutableState<Boolean>,
    private val operation: MutableState<OriginalOperation?>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val originals: MutableState<List<StoredOriginal>>,
    private val generation: Long,
    private val endpoint: String,
    private val saved: MutableState<Pair<StoredOriginal, File>?>,
    private val savedMatchesUpload: MutableState<Boolean?>,
    private val loadedPages: MutableIntState,
    private val deleting: MutableState<StoredOriginal?>,
) {
    /**
     * Called with the Scaffold's inner padding. Every item reads state inside its own lambda, so a
     * change to one state recomposes only the items that read it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
                // The Scaffold padding is applied first, which keeps the list clear of the top
                // bar. The extra 20dp horizontal inset comes on top of it, and spacedBy puts 12dp
                // between every pair of items.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        // Together with the 12dp item spacing, this 4dp spacer makes the header
                        // start 16dp below the top padding (4 + 12).
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    item {
                        // Read once per composition of this item. It stays null until a page has
                        // been stored in it, and both header texts fall back to their loading and
                        // limits strings in that case.
                        val current = page.value
                        JallaDorSurface(MaterialTheme.colorScheme.secondaryContainer) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Outlined.Storage, contentDescription = null)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = current?.let {
                                            // formatShortFileSize turns the byte count into a
                                            // short size string using the activity's locale. The
                                            // result is joined after the "originals.used" text and
                                            // a colon.
                                            activity.settings.text("originals.used") + ": " + Formatter.formatShortFileSize(
                                                activity,
                                                it.totalBytes
                                            )
                                        }
                                            ?: activity.settings.text("originals.loading"),
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Shows count against maxCount, then the token byte limit. For
                                    // example, count 12, maxCount 50 and tokenLimitBytes 10485760
                                    // give "12 / 50 · " followed by the short size for those
                                    // bytes.
                                    Text(
                                        text = current?.let {
                                            "${it.count} / ${it.maxCount} · ${
                                                Formatter.formatShortFileSize(
                                                    activity,
                                                    it.tokenLimitBytes
                                                )
                                            }"
                                        } ?: activity.settings.text("originals.limits"),
                                    )
                                }
                            }
                        }
                    }
                    // Progress, notice and error of the current operation
                    item {
                        // Captured once so the progress check, the bar and its lambda all see the
                        // same operation object within this composition.
                        val state = operation.value
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The bar is drawn only while busy.value is true. Notice and error
                            // below are drawn whenever they are non-null, so a message can stay
                            // visible after busy turns false.
                            if (busy.value) {
                                // A determinate bar needs a positive total, which also keeps the
                                // division below from dividing by zero. For example, 250 of 1000
                                // bytes gives 0.25. With no operation, or a total of 0 or less,
                                // the indeterminate bar is shown instead.
                                if (state != null && state.totalBytes > 0L) {
                                    LinearProgressIndicator(
                                        progress = { state.transferredBytes.toFloat() / state.totalBytes },
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                } else {
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                }
                            }
                            // Notice and error can both be shown at once. Each appears only when
                            // its state is non-null.
                            notice.value?.let {
                                Text(text = it, color = MaterialTheme.colorScheme.primary)
                            }
                            error.value?.let {
                                Text(text = it, color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // LazyColumn requires every key to be unique within the list, so identity must
                    // give distinct values for all entries of originals. Duplicates make the list
                    // throw. Stable keys also keep each card's state with its entry when the list
                    // changes.
                    items(originals.value, key = { identity(it) }) { original ->
                        JallaDorSurface(MaterialTheme.colorScheme.surface) {
                            // The card stacks two rows: the thumbnail with text, then the three
                            // action buttons.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // The preview is loaded asynchronously from previewUrl through
                                    // the request built by api.imageRequest. It is cropped to a
                                    // 58dp square with 6dp rounded corners.
                                    AsyncImage(
                                        model = api.imageRequest(
                                            original.previewUrl,
                                            activity,
                                            Endpoint.LEGACY_PREVIEW
                                        ),
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .size(58.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                    )
                                    // The weight lets the text column take the width left after
                                    // the thumbnail and the 12dp gap.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = original.displayName,
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // updatedAtMs is read as epoch milliseconds.
                                        // DateFormat.getDateTimeInstance() formats it in the
                                        // device's default locale and time zone. The size and date
                                        // share one line and are ellipsized when too long.
                                        Text(
                                            text = "${
                                                Formatter.formatShortFileSize(
                                                    activity,
                                                    original.storedSize
                                                )
                                            } · ${
                                                DateFormat.getDateTimeInstance().format(
                                                    Date(original.updatedAtMs)
                                                )
                                            }",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Read per card, so every card compares against the same
                                    // current operation.
                                    val state = operation.value
                                    // Marks the card whose emotionAssetId matches the running
                                    // operation's assetId. Only that card's download button shows
                                    // progress instead of its usual label.
                                    val active = state?.assetId == original.emotionAssetId
                                    // Every click passes the shared states to downloadOriginal,
                                    // which runs outside composition. Nothing here waits for it to
                                    // finish.
                                    OutlinedButton(
                                        onClick = {
                                            downloadOriginal(
                                                scope,
                                                alive,
                                                api,
                                                user,
                                                activity,
                                                space,
                                                busy,
                                                operation,
                                                notice,
                                                error,
                                                originals,
                                                original,
                                                generation,
                                                endpoint
                                            )
                                        },
                                        enabled = !busy.value,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Icon(Icons.Outlined.Download, contentDescription = null)
                                        Spacer(modifier = Modifier.width(6.dp))
                                        // The percent label appears only for a Download operation
                                        // on this card. Other kinds leave the label as
                                        // "originals.download" even on the active card.
                                        Text(
                                            text = if (active && state?.kind == OriginalOperationKind.Download) {
                                                // state is known to be non-null here, because
                                                // state?.kind matched Download. The percent uses
                                                // Long integer division, so 512 of 2048 bytes gives
                                                // "25%" and fractions are truncated. A total of 0 or
                                                // less shows the downloading text instead of
                                                // dividing.
                                                if (state.totalBytes > 0L) "${state.transferredBytes * 100L / state.totalBytes}%" else activity.settings.text(
                                                    "originals.downloading"
                                                )
                                            } else {
                                                activity.settings.text("originals.download")
                                            },
                                            maxLines = 1,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                    // replaceOriginal receives more state than the other actions:
                                    // page, saved, savedMatchesUpload, folder, loadedPages and
                                    // onChange are passed only to it.
                                    OutlinedButton(
                                        onClick = {
                                            replaceOriginal(
                                                scope,
                                                alive,
                                                api,
                                                user,
                                                activity,
                                                space,
                                                busy,
                                                operation,
                                                notice,
                                                error,
                                                originals,
                                                page,
                                                original,
                                                generation,
                                                endpoint,
                                                saved,
                                                savedMatchesUpload,
                                                folder,
                                                loadedPages,
                                                onChange
                                            )
                                        },
                                        enabled = !busy.value,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Icon(Icons.Outlined.Edit, contentDescription = null)
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text(
                                            text = activity.settings.text("originals.replaceSave"),
                                            maxLines = 1,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                    // Only records the entry in deleting. This button removes
                                    // nothing itself.
                                    OutlinedButton(
                                        onClick = { deleting.value = original },
                                        enabled = !busy.value,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Icon(Icons.Outlined.Delete, contentDescription = null)
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text(
                                            text = activity.settings.text("originals.delete"),
                                            maxLines = 1,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The last item of the list, so the load-more button always sits below every
                    // card.
                    item {
                        // Read once for this item. The button is hidden while it is null, meaning
                        // no page has been stored yet.
                        val current = page.value
                        // The button shows only while fewer pages are counted as loaded than the
                        // page reports. For example, 2 loaded of 3 shows it, and 3 of 3 hides it.
                        // Nothing in this class changes loadedPages.
                        if (current != null && loadedPages.intValue < current.totalPages) {
                            // Hands the shared states to loadStoredOriginals. Like the other
                            // actions, it is disabled while busy.value is true.
                            OutlinedButton(
                                onClick = {
                                    loadStoredOriginals(
                                        scope,
                                        alive,
                                        api,
                                        user,
                                        activity,
                                        space,
                                        busy,
                                        page,
                                        generation,
                                        endpoint,
                                        originals,
                                        loadedPages,
                                        error,
                                        notice,
                                        operation
                                    )
                                },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(Icons.Outlined.ExpandMore, contentDescription = null)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(activity.settings.text("originals.loadMore"))
                            }
                        }
                    }
                }
    }
}
