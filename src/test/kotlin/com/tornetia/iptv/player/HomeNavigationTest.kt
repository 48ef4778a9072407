/*
 * Checks how home sections open and close with a saved account: Películas and then Series swap the
 * scene, Cerrar returns to the empty-home prompt, and Cuenta, Ajustes and En vivo each bring up
 * their own screen.
 */
package com.tornetia.iptv.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class HomeNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val fixture = Fixture()

    @After fun tearDown() = fixture.stop()

    @Test fun scenesOpenAndCloseHidesTheSection() {
        fixture.saveAccount()
        launch()
        compose.waitForText("Canal Uno")
        compose.onNodeWithText("Películas").performClick()
        compose.waitForText("Catálogo completo")
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("Vacía")
        compose.onNodeWithText("Cerrar").performClick()
        compose.waitForText("Elige una sección en el menú.")
        // Closing must remove the series pane itself, not just show the prompt beside it.
        compose.onNodeWithText("Vacía").assertDoesNotExist()
        compose.onNodeWithText("Cuenta").performClick()
        compose.waitForText("Conectar")
        compose.onNodeWithText("Ajustes").performClick()
        compose.waitForText("Formato en vivo")
        compose.onNodeWithText("En vivo").performClick()
        compose.waitForText("Canal Dos")
    }
}
