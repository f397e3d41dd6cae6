package com.cynevex.comprasusa.manager

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lee la lista de favoritos de Vinted en un navegador embebido con la sesión del usuario:
 * si no hay sesión, le pide que entre a mano; si la hay, recorre las páginas de favoritos
 * y entrega los artículos reunidos a [alTerminarLectura].
 */
class Sincronizador(private val ctx: Context) {

    val fase: MutableState<Fase> = mutableStateOf(Fase.QUIETO)
    val encontrados: MutableIntState = mutableIntStateOf(0)
    val mensaje: MutableState<String> = mutableStateOf("")
    val detalle: MutableState<String> = mutableStateOf("")

    var alTerminarLectura: (List<JSONObject>) -> Unit = {}

    /**
     * Keyed by article id, so an article seen on several pages is counted once, the latest copy
     * wins, and first-seen order is kept.
     */
    private val acumulados = LinkedHashMap<String, JSONObject>()
    private var paginas = 0

    private val guion: String by lazy {
        ctx.assets.open("favoritos.js").bufferedReader().use { it.readText() }
    }

    /** El WebView que muestra Vinted. */
    val web: WebView = WebView(ctx).apply {
        setBackgroundColor(Paleta.fondo.toArgb())
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(t: String) {
                // The bridge calls this off the main thread; post moves the work to the UI thread,
                // where the WebView url and the Compose state may be read.
                post {
                    // Solo se aceptan mensajes mientras se muestra una página de Vinted
                    val host = Uri.parse(url ?: "").host ?: return@post
                    if (host == "vinted.com" || host.endsWith(".vinted.com")) recibir(t)
                }
            }
        }, "Manager")

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                // Runs again after every page load while reading, so each followed next-page link
                // gets the script too.
                if (fase.value == Fase.LEYENDO) v.evaluateJavascript(guion, null)
            }
        }
    }

    fun empezar() {
        // Reset before loading so a restarted read never mixes in articles or a page count from
        // the previous run.
        acumulados.clear(); paginas = 0; encontrados.intValue = 0; detalle.value = ""
        fase.value = Fase.LEYENDO
        mensaje.value = "Leyendo tus favoritos…"
        web.loadUrl(FAVORITOS)
    }

    /** Cambia la fase por su nombre ("Hecho" -> HECHO) y el mensaje. */
    fun estado(f: String, m: String) {
        fase.value = Fase.valueOf(f.uppercase()); mensaje.value = m
    }

    /** Publica enseguida lo leído, para que lo que ya no es favorito salga de la tienda. */
    suspend fun subir(clave: String, arts: List<JSONObject>) {
        estado("Publicando", "Publicando…")
        // Si falla, lo dice la publicación final.
        runCatching { Api.publicar(JSONArray(arts), clave) }
    }

    /**
     * Los artículos con el título y el estado en español. Solo van al Worker los títulos que no
     * se tradujeron antes; las traducciones se guardan en las preferencias.
     */
    suspend fun traducirLoQueFalta(clave: String, arts: List<JSONObject>): JSONArray {
        estado("Traduciendo", "Traduciendo…")
        val prefs = ctx.getSharedPreferences("manager", Context.MODE_PRIVATE)
        val hechas = JSONObject(prefs.getString("traducciones", null) ?: "{}")
        val nuevos = arts.map { it.optString("titulo") }.distinct().filter { !hechas.has(it) }
        // Un texto que vuelve igual (su lote falló) se pide otra vez la próxima vez.
        nuevos.zip(Api.traducir(nuevos)).forEach { (o, t) -> if (o != t) hechas.put(o, t) }
        prefs.edit().putString("traducciones", hechas.toString()).apply()
        return JSONArray(arts.map { a ->
            val titulo = a.optString("titulo"); val estado = a.optString("estado")
            JSONObject(a.toString()).put("titulo", hechas.optString(titulo, titulo))
                .put("estado", ESTADOS[estado] ?: estado)
        })
    }

    private fun recibir(texto: String) {
        val res = runCatching { JSONObject(texto) }.getOrNull() ?: return
        when (res.optString("t")) {
            "sinSesion" -> {
                fase.value = Fase.SIN_SESION
                mensaje.value = "Entra en tu cuenta de Vinted aquí abajo y luego toca «Ya entré»."
            }
            "progreso" -> encontrados.intValue = acumulados.size + res.optInt("n")
            "pagina" -> {
                val arts = res.optJSONArray("articulos") ?: JSONArray()
                for (i in 0 until arts.length()) {
                    val a = arts.getJSONObject(i)
                    acumulados[a.getString("id")] = a
                }
                encontrados.intValue = acumulados.size
                paginas++
                val sig = res.optString("siguiente").ifBlank { null }.takeIf { it != "null" }
                // Stops after 25 pages and delivers whatever was gathered.
                if (sig != null && paginas < 25) {
                    web.loadUrl(sig)
                } else {
                    if (acumulados.isEmpty() && res.optString("diagnostico").isNotBlank())
                        detalle.value =
                            "No se reconocieron artículos en la página. Marcadores: ${res.optString("diagnostico")}"
                    alTerminarLectura(acumulados.values.toList())
                }
            }
        }
    }
}
