/*
 * Shared Compose pieces for the home and the player: the device profile, metadata lines, artwork
 * address choice, a movie ranking, and tiles, rows, strips and banners. Artwork is fetched by
 * rememberArtwork on the IO dispatcher and drawn by Artwork with a one-letter placeholder; tiles,
 * rails and the hero banner all go through it. Metadata arrives as TmdbMedia looked up by item id,
 * and every helper falls back to the panel's own name and images when it is missing. TV tiles
 * report focus and D-pad left to their callers, so screens can move selection and focus.
 */
package com.tornetia.iptv.player.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornetia.iptv.player.data.Category
import com.tornetia.iptv.player.data.EpgProgram
import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbMedia
import com.tornetia.iptv.player.data.VodItem
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the panes ask of the device: a phone layout, or the TV layout flags. */
data class DeviceProfile(val isPhone: Boolean, val isTv: Boolean, val largeTvLayout: Boolean, val denseLayout: Boolean)

/**
 * A device counts as TV when its UI mode is television, it declares leanback, or it has no
 * touchscreen. A phone is a non-TV device under 600dp smallest width. A touch tablet with 800dp
 * smallest width has all four flags false.
 */
fun deviceProfileOf(context: Context): DeviceProfile {
    val config = context.resources.configuration
    val pm = context.packageManager
    val isTv = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    return DeviceProfile(
        isPhone = !isTv && config.smallestScreenWidthDp < 600,
        isTv = isTv,
        largeTvLayout = isTv && config.screenWidthDp >= 900,
        denseLayout = !isTv && config.smallestScreenWidthDp < 600,
    )
}

/** A recommendation offered by the player: another item of the same category. */
data class PlayerRecommendation(val id: String, val title: String, val subtitle: String)

/**
 * Test tags that mark the home's rails for UI tests.
 */
internal val TopPickKey = Modifier.testTag("rail_top_picks")
internal val TrailerRailItemKey = Modifier.testTag("rail_trailers")
internal val ContinueWatchingKey = Modifier.testTag("rail_continue_watching")

/**
 * The parts are joined with " • ", and blank parts are left out. Year "2019", rating 7.4 and
 * genres Drama, Crime, War, Music give "2019 • ★ 7.4 • Drama, Crime, War": only three genres are
 * kept, and a rating of 0 is omitted. Locale.US keeps the decimal point.
 */
fun buildMetaLine(media: TmdbMedia?): String {
    if (media == null) return ""
    return listOfNotNull(
        media.year.ifBlank { null },
        if (media.rating > 0.0) String.format(Locale.US, "★ %.1f", media.rating) else null,
        media.genres.take(3).joinToString(", ").ifBlank { null },
    ).joinToString(" • ")
}

/**
 * This is the short form for tiles: year and rating only.
 */
fun buildCardLine(media: TmdbMedia?): String {
    if (media == null) return ""
    return listOfNotNull(
        media.year.ifBlank { null },
        if (media.rating > 0.0) String.format(Locale.US, "★ %.1f", media.rating) else null,
    ).joinToString(" • ")
}

/** Metadata artwork first, else the panel's icon. */
fun movieArtworkUrl(item: VodItem, media: TmdbMedia?): String = media?.posterUrl?.ifBlank { null } ?: item.streamIcon
/**
 * The backdrop falls back to the poster, then to the panel's icon.
 */
fun movieBackdropUrl(item: VodItem, media: TmdbMedia?): String =
    media?.backdropUrl?.ifBlank { null } ?: media?.posterUrl?.ifBlank { null } ?: item.streamIcon
fun seriesArtworkUrl(item: SeriesItem, media: TmdbMedia?): String = media?.posterUrl?.ifBlank { null } ?: item.cover
fun seriesBackdropUrl(item: SeriesItem, media: TmdbMedia?): String =
    media?.backdropUrl?.ifBlank { null } ?: media?.posterUrl?.ifBlank { null } ?: item.cover

/** Movies with metadata first, the best rated first, then by name. */
class TopPickComparator(private val metadata: Map<String, TmdbMedia>) : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int {
        val ma = metadata[a.streamId]
        val mb = metadata[b.streamId]
        // Exactly one side has metadata here; that side goes first.
        if ((ma == null) != (mb == null)) return if (ma != null) -1 else 1
        // b is compared to a, so higher ratings come first.
        val byRating = (mb?.rating ?: 0.0).compareTo(ma?.rating ?: 0.0)
        return if (byRating != 0) byRating else a.name.compareTo(b.name, ignoreCase = true)
    }
}

/**
 * The icon has no description because the label beside it carries the text.
 */
@Composable
fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(icon, contentDescription = null)
        Text(label, modifier = Modifier.padding(start = 4.dp))
    }
}

@Composable
fun EmptyState(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(24.dp), style = MaterialTheme.typography.bodyLarge, color = Color(0xFFB8C4D6))
}

@Composable
fun SearchInput(query: String, label: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        label = { Text(label) },
        singleLine = true,
        leadingIcon = { SearchIcon() },
        trailingIcon = if (query.isNotEmpty()) ({ IconButton(onClick = { onQueryChange("") }) { CloseIcon() } }) else null,
        modifier = Modifier.fillMaxWidth().testTag("search_input"),
    )
}

@Composable
fun CategoryStrip(categories: List<Category>, selectedCategory: String, onSelectCategory: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // Items are keyed by category id, so ids must be unique within the list, as LazyRow
        // requires.
        items(categories, key = { it.id }) { category ->
            val selected = category.id == selectedCategory
            Surface(
                modifier = Modifier.clickable { onSelectCategory(category.id) },
                shape = RoundedCornerShape(16.dp),
                color = if (selected) Color(0xFF365B82) else Color(0x5B172132),
                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFD9F3FF) else Color(0x2FFFFFFF)),
            ) {
                Text(category.name, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White)
            }
        }
    }
}

@Composable
fun MobileFilterBar(
    categories: List<Category>,
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
    sectionLabel: String,
    query: String,
    queryLabel: String,
    onQueryChange: (String) -> Unit,
) {
    // The section label, category strip and search field are stacked for narrow screens.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(sectionLabel, style = MaterialTheme.typography.titleMedium)
        CategoryStrip(categories, selectedCategory, onSelectCategory)
        SearchInput(query = query, label = queryLabel, onQueryChange = onQueryChange)
    }
}

/** The image at [url], loaded off the main thread; null while it loads, when the address is blank or it can't be loaded. */
@Composable
fun rememberArtwork(url: String?): ImageBitmap? = produceState<ImageBitmap?>(null, url) {
    // Resetting to null on each new address keeps the previous image from showing while the next
    // one loads.
    value = null
    // The download and decode run on the IO dispatcher; any exception, or a stream that does not
    // decode, leaves the value null.
    if (!url.isNullOrBlank()) value = withContext(Dispatchers.IO) {
        runCatching {
            // Connect and read each time out after 10 seconds.
            URL(url).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }.getInputStream()
                .use(BitmapFactory::decodeStream)?.asImageBitmap()
        }.getOrNull()
    }
}.value

/** The artwork at [url]; a solid placeholder with the title's initial stands while it loads or when there is none. */
@Composable
fun Artwork(url: String?, title: String, modifier: Modifier) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFF24344D)),
        contentAlignment = Alignment.Center,
    ) {
        val image = rememberArtwork(url)
        if (image != null) {
            Image(image, contentDescription = title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            // The placeholder is the title's first character, uppercased; an empty title shows
            // nothing.
            Text(title.take(1).uppercase(), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }
    }
}

@Composable
fun ChannelRow(channel: LiveChannel, selected: Boolean, onClick: () -> Unit) {
    // The selected channel gets a highlighted background and a bold name.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        color = if (selected) Color(0xFF365B82) else Color(0x33172132),
        shape = RoundedCornerShape(10.dp),
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Artwork(channel.streamIcon, channel.name, Modifier.width(48.dp).height(32.dp))
            Text(channel.name, modifier = Modifier.padding(start = 10.dp), color = Color.White,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

@Composable
fun EpgRow(program: EpgProgram, isTvStyle: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = if (isTvStyle) 8.dp else 4.dp)) {
        // Each time keeps HH:mm from a value ending in HH:mm:ss; a start ending in "20:30:00"
        // shows as "20:30".
        Text("${program.start.takeLast(8).take(5)} - ${program.end.takeLast(8).take(5)}  ${program.title}", color = Color.White,
            style = if (isTvStyle) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
        // The description appears only when present, at most two lines.
        if (program.description.isNotBlank()) Text(program.description, color = Color(0xFFB8C4D6), maxLines = 2)
    }
}

@Composable
fun RecommendationRow(item: PlayerRecommendation, onClick: () -> Unit) {
    // The subtitle line appears only when non-blank.
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), color = Color(0x33172132), shape = RoundedCornerShape(10.dp)) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(item.title, color = Color.White)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, color = Color(0xFFB8C4D6))
        }
    }
}

/** A catalog tile: focus reports onFocused, D-pad left calls onMoveLeft when given, click calls onClick. */
@Composable
fun TvCatalogTile(
    modifier: Modifier,
    title: String,
    subtitle: String,
    imageUrl: String?,
    selected: Boolean,
    onFocused: () -> Unit,
    onMoveLeft: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // onFocusChanged sits before clickable, whose focus target it observes; moved after it, the
    // tile's own focus would not be reported.
    CatalogTileBody(
        modifier.onFocusChanged { if (it.isFocused) onFocused() }
            .onPreviewKeyEvent {
                // Only the key-down of D-pad left is consumed, and only when onMoveLeft is given;
                // otherwise false lets focus move as usual.
                if (onMoveLeft != null && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN &&
                    it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                ) {
                    onMoveLeft()
                    true
                } else {
                    false
                }
            }
            .clickable(onClick = onClick),
        title, subtitle, imageUrl, selected,
    )
}

@Composable
private fun CatalogTileBody(modifier: Modifier, title: String, subtitle: String, imageUrl: String?, selected: Boolean) {
    // A selected tile gets a thicker, lighter border.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF172132),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFD9F3FF) else Color(0x2FFFFFFF)),
    ) {
        Column(modifier = Modifier.padding(6.dp)) {
            Artwork(imageUrl, title, Modifier.fillMaxWidth().height(120.dp))
            Text(title, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFFB8C4D6), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The movie grid's tile: focus selects, click and long click report the movie. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MovieTileSmart(
    movie: VodItem,
    metadata: TmdbMedia?,
    selected: Boolean,
    modifier: Modifier,
    onFocused: (VodItem) -> Unit,
    onClick: (VodItem) -> Unit,
    onLongClick: (VodItem) -> Unit,
    onHideCategories: () -> Unit,
) {
    CatalogTileBody(
        modifier.onFocusChanged {
            if (it.isFocused) {
                onFocused(movie)
                onHideCategories()
            }
        }.combinedClickable(onClick = { onClick(movie) }, onLongClick = { onLongClick(movie) }),
        metadata?.title ?: movie.name, buildCardLine(metadata), movieArtworkUrl(movie, metadata), selected,
    )
}

@Composable
fun PosterRail(
    title: String,
    profile: DeviceProfile,
    items: List<VodItem>,
    modifier: Modifier,
    metadata: Map<String, TmdbMedia>,
    onSelect: (VodItem) -> Unit,
) {
    // An empty list draws nothing, not even the title.
    if (items.isEmpty()) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.size) { index ->
                val movie = items[index]
                val media = metadata[movie.streamId]
                // Rail tiles are never drawn as selected and ignore focus and D-pad left; only a
                // click is reported. Large TV layouts get wider tiles.
                TvCatalogTile(
                    Modifier.width(if (profile.largeTvLayout) 170.dp else 130.dp),
                    media?.title ?: movie.name, buildCardLine(media), movieArtworkUrl(movie, media), false,
                    onFocused = {}, onMoveLeft = null, onClick = { onSelect(movie) },
                )
            }
        }
    }
}

@Composable
fun HeroBanner(
    title: String,
    metaLine: String,
    overview: String?,
    posterUrl: String?,
    backdropUrl: String?,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    onSecondary: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFF101A2A))) {
        // The backdrop is drawn faded under the content, and only once it has loaded.
        rememberArtwork(backdropUrl)?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = 0.35f) }
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Artwork(posterUrl, title, Modifier.width(110.dp).height(160.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = Color.White)
                if (metaLine.isNotBlank()) Text(metaLine, color = Color(0xFFD7E3FF))
                if (!overview.isNullOrBlank()) Text(overview, color = Color(0xFFB8C4D6), maxLines = 3, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button's content is built by a call whose result is invoked with the
                    // button's row scope.
                    Button(onClick = onPrimary) { HeroBannerPrimaryContent(primaryLabel)(this) }
                    OutlinedButton(onClick = onSecondary) { HeroBannerSecondaryContent(secondaryLabel)(this) }
                }
            }
        }
    }
}
