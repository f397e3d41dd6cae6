/*
 * Walks the favourites sync end to end: the app's WebView loads the Vinted favourites list,
 * leerVinted feeds each page through the stub reader, and the app translates, publishes to the
 * stub worker and reports. Each test opens with a stored key, which starts the sync on a single
 * WebView; cerrar closes it afterwards.
 */
package com.cynevex.comprasusa.manager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val FAVORITOS = "https://www.vinted.com/member/items/favourite_list"

@RunWith(RobolectricTestRunner::class)
class SincronizacionTest {
    @get:Rule val app = createEmptyComposeRule()

    @Before fun worker() = Worker.arrancar()
    @After fun fin() = cerrar()

    @Test fun leeLasPaginasTraduceLoQueFaltaYPublica() {
        val web = abrir("clave" to Worker.CLAVE,
            "traducciones" to """{"Black dress":"Vestido negro (ya traducido)"}""").webs().single()
        assertEquals(FAVORITOS, shadowOf(web).lastLoadedUrl)
        enviar(web, """{"t":"progreso","n":3}""")
        app.esperar("Leyendo tus favoritos… 3 encontrados")

        // Page one ends with a message whose siguiente is page 2, and the app loads that URL next;
        // the second read finishes the list.
        val primera = JSONObject(leerVinted(web).last())
        assertEquals("$FAVORITOS?page=2", primera.getString("siguiente"))
        assertEquals("$FAVORITOS?page=2", shadowOf(web).lastLoadedUrl)
        leerVinted(web)

        app.esperar("Vestido negro (ya traducido)")
        app.onNodeWithText("Última sincronización: ahora mismo").assertExists()
        app.onNodeWithText("Cuero chaqueta").assertExists()
        app.onNodeWithText("Nuevo con etiqueta").assertExists()
        app.onNodeWithText("15 €").assertExists()
        // A completed sync stores a nonzero ultima.
        assertNotEquals(0L, prefs().getLong("ultima", 0L))
        // El artículo sin precio no se publica.
        val ofertas = runBlocking { Api.config() }.getJSONArray("ofertas")
        assertEquals(3, ofertas.length())
        assertEquals("https://www.vinted.com/items/101-black-dress", ofertas.getJSONObject(0).getString("url"))
        app.esperar("3 artículos publicados")
    }

    @Test fun sinSesionDejaEntrarEnVintedYVolverALeer() {
        val actividad = abrir("clave" to Worker.CLAVE)
        val web = actividad.webs().single()
        leerVinted(web)
        // The second read runs on the sin-sesion page, so the app asks the user to sign in.
        leerVinted(web, "sin-sesion.html")
        app.esperar("Ya entré, sincronizar")
        // Back walks the WebView history from page 2 to the favourites list instead of finishing
        // the activity.
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(FAVORITOS, web.url)
        assertEquals(false, actividad.isFinishing)
        app.onNodeWithText("Ya entré, sincronizar").performClick()
        app.esperar("Leyendo tus favoritos… 0 encontrados")
    }

    @Test fun unaPaginaSinArticulosDiceQueMarcadoresTiene() {
        // On a page with no recognised items, the error lists the markers the reader did find.
        leerVinted(abrir("clave" to Worker.CLAVE).webs().single(), "vacia.html")
        app.esperar("No se reconocieron artículos en la página. " +
            "Marcadores: data-testid: header--user-menu, grid-item; enlaces a /items/: 1")
    }

    @Test fun unaPublicacionRechazadaLoDice() {
        // With a wrong key, publishing even an empty final page is rejected, and the app says so.
        enviar(abrir("clave" to "mala").webs().single(), """{"t":"pagina","articulos":[],"siguiente":null}""")
        app.esperar("No se pudo subir la sincronización.")
    }
}
