/*
 * Drives the app under Robolectric against the stub worker: logging in with a key, leaving,
 * showing what the worker holds, and the Mis ofertas panel. The empty Compose rule launches
 * nothing itself; abrir seeds preferences and starts MainActivity, and cerrar after each test
 * closes it so the next one can reach idle.
 */
package com.cynevex.comprasusa.manager

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val app = createEmptyComposeRule()

    @Before fun worker() = Worker.arrancar()
    @After fun fin() = cerrar()

    /**
     * Opens with no stored key, so the login screen shows, then types the key and presses Entrar.
     */
    private fun entrar(clave: String) {
        abrir()
        app.onNodeWithText("Clave").performTextInput(clave)
        app.onNodeWithText("Entrar").performClick()
    }

    @Test fun sinClaveGuardadaPideLaClaveYEntrarEsperaAQueSeEscriba() {
        abrir()
        app.onNodeWithText("Compras USA Manager").assertExists()
        // Entrar stays disabled while the key field is empty; typing a single character enables
        // it.
        app.onNodeWithText("Entrar").assertIsNotEnabled()
        app.onNodeWithText("Clave").performTextInput("x")
        app.onNodeWithText("Entrar").assertIsEnabled()
    }

    @Test fun unaClaveAceptadaSeGuardaYAbreLaPantallaPrincipal() {
        entrar(Worker.CLAVE)
        app.esperar("Tus favoritos")
        // Only an accepted key is stored, under clave in the manager preferences.
        assertEquals(Worker.CLAVE, prefs().getString("clave", null))
    }

    @Test fun unaClaveRechazadaNoSeGuarda() {
        entrar("mala")
        app.esperar("La clave no es correcta.")
        assertNull(prefs().getString("clave", null))
    }

    /**
     * Stopping the worker turns the login check into a connection failure; finally restarts it for
     * later tests.
     */
    @Test fun sinWorkerPideRevisarElWifi() {
        Worker.parar()
        try {
            entrar(Worker.CLAVE)
            app.esperar("No se pudo conectar. Revisa el wifi.")
        } finally { Worker.arrancar() }
    }

    @Test fun salirOlvidaLaClave() {
        abrir("clave" to Worker.CLAVE)
        app.onNodeWithText("Salir").performClick()
        app.onNodeWithText("Entrar").assertExists()
        assertNull(prefs().getString("clave", null))
    }

    @Test fun muestraLoPublicadoEnElWorker() {
        runBlocking {
            Api.publicar(JSONArray("""[{"id":"1","titulo":"Vestido negro","usd":12.5,"estado":"Muy bueno"},
                {"id":"2","titulo":"Falda","eur":8,"estado":"Bueno"}]"""), Worker.CLAVE)
        }
        // ultima is a Long, so abrir stores it with putLong; a timestamp of now renders as ahora
        // mismo.
        abrir("clave" to Worker.CLAVE, "ultima" to System.currentTimeMillis())
        app.esperar("2 artículos publicados")
        app.onNodeWithText("Última sincronización: ahora mismo").assertExists()
        app.onNodeWithText("Vestido negro").assertExists()
        // One item is priced in usd and the other in eur: 12.5 shows as $12.5 and 8 shows as 8 €.
        app.onNodeWithText("$12.5").assertExists()
        app.onNodeWithText("8 €").assertExists()
        app.onNodeWithText("Muy bueno").assertExists()
    }

    @Test fun cambiarDePestanaNoParaLaSincronizacion() {
        val web = abrir("clave" to Worker.CLAVE).webs().single()
        app.onNodeWithText("Mis ofertas").performClick()
        app.waitForIdle()
        // A final page message, with siguiente null, that arrives while Mis ofertas is shown still
        // completes the sync.
        enviar(web, """{"t":"pagina","articulos":[{"id":"7","titulo":"Red skirt","usd":5}],"siguiente":null}""")
        app.onNodeWithText("Mis favoritos").performClick()
        app.esperar("Última sincronización: ahora mismo")
    }

    @Test fun misOfertasAbreElPanelConLaClave() {
        val actividad = abrir("clave" to "k#1 &", "ultima" to System.currentTimeMillis())
        app.onNodeWithText("Mis ofertas").performClick()
        app.waitForIdle()
        val panel = actividad.webs().map { shadowOf(it).lastLoadedUrl }
        // The key k#1 & is percent-encoded into the fragment: # becomes %23, the space %20 and &
        // %26.
        assertEquals(true, "${Api.servidor}/admin#clave=k%231%20%26" in panel)
    }
}
