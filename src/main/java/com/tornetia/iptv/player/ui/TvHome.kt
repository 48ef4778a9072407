/*
 * Lays out the TV home screen as a fixed-width menu column beside a content column, and defines
 * the account and settings scenes it can show. Menu buttons mark section content as visible and
 * then run a scene-selection action. TvHome reads activeScene to pick what the content column
 * shows and to bold the matching label. Browse scenes render home content built from the
 * controller's state, data and callbacks. The account and settings scenes keep editable copies of
 * the controller's settings and write them back, either on a button press or, for choice rows, at
 * once.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tornetia.iptv.player.data.LiveChannel
import com.tornetia.iptv.player.data.LiveStreamFormatPreference
import com.tornetia.iptv.player.data.SeriesItem
import com.tornetia.iptv.player.data.TmdbTrailer
import com.tornetia.iptv.player.data.VodItem

/** The TV home: the scene menu and the chosen scene. */
@Composable
fun TvHome(
    controller: HomeController,
    profile: DeviceProfile,
    activeScene: MutableState<TvHomeScene>,
    showSectionContent: MutableState<Boolean>,
    onOpenChannel: (LiveChannel) -> Unit,
    onOpenMovie: (VodItem) -> Unit,
    onOpenTrailer: (TmdbTrailer, String) -> Unit,
    onOpenSeries: (SeriesItem) -> Unit,
) {
    val state = controller.state
    val onSelectSection: (HomeSection) -> Unit = controller::selectSection
    // Live, movie and series entries also receive the section selector, while the account and
    // settings entries only change the active scene.
    val scenes = listOf(
        "En vivo" to SelectLiveScene(onSelectSection, activeScene),
        "Películas" to SelectMoviesScene(onSelectSection, activeScene),
        "Series" to SelectSeriesScene(onSelectSection, activeScene),
        "Cuenta" to SelectAccountScene(activeScene),
        "Ajustes" to SelectSettingsScene(activeScene),
    )
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(150.dp).fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A label is bold when the active scene's ordinal equals its index, so this list must
            // stay in the declaration order of TvHomeScene.
            scenes.forEachIndexed { index, (label, select) ->
                val selected = activeScene.value.ordinal == index
                // Content visibility is set before the scene action runs, so picking a scene after
                // the content was hidden shows it again.
                TextButton(onClick = {
                    showSectionContent.value = true
                    select()
                }) {
                    Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Controller errors appear above whatever scene is active.
            state.errorMessage?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.padding(10.dp)) }
            // Account and settings show regardless of showSectionContent; the other scenes need it
            // to be true.
            when (activeScene.value) {
                TvHomeScene.Account -> AccountScene(controller)
                TvHomeScene.Settings -> SettingsScene(controller)
                else -> if (showSectionContent.value) {
                    // Builds the content object from the controller's callbacks and invokes it at
                    // once; its title follows the state's home section, not the active scene.
                    HomeSceneTvContent(
                        state, controller.data, profile,
                        controller::selectLiveCategory, controller::updateLiveQuery, onOpenChannel,
                        controller::selectMovieCategory, controller::updateMovieQuery, onOpenMovie, onOpenTrailer,
                        controller::selectSeriesCategory, controller::updateSeriesQuery, onOpenSeries,
                        when (state.homeSection) {
                            HomeSection.Live -> "En vivo"
                            HomeSection.Movies -> "Películas"
                            HomeSection.Series -> "Series"
                        },
                        controller::bootstrap, showSectionContent,
                    )()
                } else {
                    EmptyState("Elige una sección en el menú.")
                }
            }
        }
    }
}

@Composable
private fun AccountScene(controller: HomeController) {
    val settings = controller.settings
    // Fields are seeded from settings once, when the scene enters composition; edits stay local
    // until Conectar passes them to saveAccount.
    var server by remember { mutableStateOf(settings.serverUrl) }
    var user by remember { mutableStateOf(settings.username) }
    var password by remember { mutableStateOf(settings.password) }
    val state = controller.state
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Cuenta", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        OutlinedTextField(server, { server = it }, label = { Text("Servidor") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(user, { user = it }, label = { Text("Usuario") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while the controller is busy, the same condition that shows the progress bar
        // below.
        Button(onClick = { controller.saveAccount(server, user, password) }, enabled = !state.isBusy) { Text("Conectar") }
        if (state.isBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.statusMessage?.let { Text(it) }
    }
}

@Composable
private fun SettingsScene(controller: HomeController) {
    val settings = controller.settings
    // Choice rows write to settings the moment an option is picked and keep a local copy so the
    // row reflects it; the TMDB fields, by contrast, are saved only by the button at the end.
    var format by remember { mutableStateOf(settings.liveStreamFormat) }
    var buffer by remember { mutableIntStateOf(settings.liveBufferPreset) }
    var engine by remember { mutableStateOf(settings.liveEngine) }
    var tmdbBase by remember { mutableStateOf(settings.tmdbBaseUrl) }
    var tmdbKey by remember { mutableStateOf(settings.tmdbApiKey) }
    var tmdbImages by remember { mutableStateOf(settings.tmdbImageBaseUrl) }
    // Read from controller state, so the chips reflect what the controller last stored rather than
    // a local copy.
    val blocked = controller.state.parentalBlockedLiveCategoryIds
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Ajustes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        ChoiceRow("Formato en vivo", LiveStreamFormatPreference.entries.map { it.name }, format.name) {
            format = LiveStreamFormatPreference.valueOf(it)
            settings.liveStreamFormat = format
        }
        // Only the values 1 to 3 are offered, so toInt always parses.
        ChoiceRow("Búfer en vivo", listOf("1", "2", "3"), buffer.toString()) {
            buffer = it.toInt()
            settings.liveBufferPreset = buffer
        }
        // The engine is offered and stored by its enum entry name as text.
        ChoiceRow("Motor en vivo", LiveEngine.entries.map { it.name }, engine) {
            engine = it
            settings.liveEngine = it
        }
        Text("Control parental: categorías en vivo bloqueadas", style = MaterialTheme.typography.labelLarge)
        if (controller.data.liveCategories.isEmpty()) Text("Conecta tu cuenta para ver las categorías.")
        // Each chip toggles its category: a click sends the blocked ids without it when it is
        // blocked, or with it added otherwise.
        controller.data.liveCategories.forEach { category ->
            val isBlocked = category.id in blocked
            FilterChip(
                selected = isBlocked,
                onClick = { controller.setBlockedLiveCategories(if (isBlocked) blocked - category.id else blocked + category.id) },
                label = { Text((if (isBlocked) "Bloqueada: " else "") + category.name) },
            )
        }
        Text("Metadatos TMDB", style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(tmdbBase, { tmdbBase = it }, label = { Text("Dirección de la API TMDB") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tmdbKey, { tmdbKey = it }, label = { Text("Clave de la API TMDB") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tmdbImages, { tmdbImages = it }, label = { Text("Dirección de imágenes TMDB") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Sends the three TMDB field values together, as typed.
        Button(onClick = { controller.saveTmdb(tmdbBase, tmdbKey, tmdbImages) }) { Text("Guardar TMDB") }
    }
}
