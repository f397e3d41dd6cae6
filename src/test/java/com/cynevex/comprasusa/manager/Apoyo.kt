package com.cynevex.comprasusa.manager

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Arranca stubs/worker.js en esta máquina (una vez) y apunta la app a él. */
object Worker {
    const val CLAVE = "clave-de-prueba"
    private var proceso: Process? = null
    private var puerto = 0

    fun arrancar() {
        if (proceso?.isAlive == true) return
        val pb = ProcessBuilder("node", "stubs/worker.js")
        pb.environment() += mapOf("CLAVE_PANEL" to CLAVE, "PUERTO" to "$puerto")
        val p = pb.start().also { proceso = it }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val direccion = p.inputStream.bufferedReader().readLine()
        puerto = direccion.substringAfterLast(':').toInt()
        System.setProperty("comprasusa.worker", direccion)
    }

    fun parar() { proceso?.run { destroy(); waitFor() } }
}

fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("manager", 0)

private var escenario: ActivityScenario<MainActivity>? = null

/** Abre la app con estas preferencias guardadas. */
fun abrir(vararg guardado: Pair<String, Any>): MainActivity {
    prefs().edit().apply {
        for ((k, v) in guardado) if (v is Long) putLong(k, v) else putString(k, "$v")
    }.commit()
    lateinit var actividad: MainActivity
    escenario = ActivityScenario.launch(MainActivity::class.java).onActivity { actividad = it }
    return actividad
}

/**
 * Cierra la app que abrió [abrir]. Abierta, Robolectric borra al acabar la prueba un envío pendiente
 * del despachador de Compose, que se queda atascado: las pruebas siguientes no llegan a reposo.
 */
fun cerrar() { escenario?.close(); escenario = null }

fun MainActivity.webs() = window.decorView.allViews.filterIsInstance<WebView>().toList()

fun ComposeTestRule.esperar(texto: String) =
    waitUntil(15_000) { onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

/** Pasa un mensaje al puente "Manager" del WebView, como lo hace favoritos.js. */
fun enviar(web: WebView, mensaje: String) {
    val puente = shadowOf(web).getJavascriptInterface("Manager")
    puente.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
        .invoke(puente, mensaje)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Hace de motor del WebView: termina de cargar la página que la app pidió (queda en el historial),
 * y lo que la app inyecta entonces corre en stubs/vinted/leer.js sobre esa página (o [pagina]);
 * sus mensajes van al puente.
 */
fun leerVinted(web: WebView, pagina: String? = null): List<String> {
    val sombra = shadowOf(web)
    sombra.pushEntryToHistory(sombra.lastLoadedUrl)
    sombra.webViewClient.onPageFinished(web, sombra.lastLoadedUrl)
    val p = ProcessBuilder(listOfNotNull("node", "stubs/vinted/leer.js", sombra.lastLoadedUrl, pagina)).start()
    p.outputStream.use { it.write(sombra.lastEvaluatedJavascript.toByteArray()) }
    return p.inputStream.bufferedReader().readLines().onEach { enviar(web, it) }
}
