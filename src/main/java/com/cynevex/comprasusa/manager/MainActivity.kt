/*
 * Builds the whole Compose interface on one activity. Raiz keeps the panel key in the "manager"
 * preferences and shows either the key prompt or the main screen. The main screen has two tabs: a
 * sync tab, driven by a Sincronizador whose phase, messages and WebView it renders, and a tab that
 * opens the server's admin page in a WebView. A sync runs in this order: empezar starts the
 * reading, then the alTerminarLectura callback uploads, translates, publishes, stores the time
 * under "ultima" and reloads the published list from /config.
 */
package com.cynevex.comprasusa.manager

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    // Barras del sistema transparentes con estilo oscuro.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent, so the content draws behind them; the later systemBarsPadding
        // and statusBarsPadding modifiers keep text clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent { MaterialTheme(darkColorScheme()) { Raiz() } }
    }
}

const val FAVORITOS = "https://www.vinted.com/member/items/favourite_list"
/**
 * Multiplied by 60_000 in Sincronizar: 15 minutes becomes 900000 ms.
 */
private const val MINUTOS_ENTRE_SINCRONIZACIONES = 15

/** Palabras que Vinted usa para el estado, traducidas al español. */
val ESTADOS = mapOf(
    "New with tags" to "Nuevo con etiqueta",
    "New with tag" to "Nuevo con etiqueta",
    "New without tags" to "Nuevo sin etiqueta",
    "Very good" to "Muy bueno",
    "Good" to "Bueno",
    "Satisfactory" to "Aceptable",
)

/**
 * Saving writes the key to the preferences first and then sets the state, which recomposes into
 * Principal; logging out removes it and sets null, which brings the prompt back.
 */
@Composable
fun Raiz() {
    val contexto = LocalContext.current
    val prefs = remember { contexto.getSharedPreferences("manager", Context.MODE_PRIVATE) }
    var clave by remember { mutableStateOf(prefs.getString("clave", null)) }
    // Copied to a local val because a delegated property cannot be smart cast to non-null.
    val activa = clave
    if (activa == null) {
        PedirClave { prefs.edit().putString("clave", it).apply(); clave = it }
    } else {
        Principal(activa) { prefs.edit().remove("clave").apply(); clave = null }
    }
}

/**
 * Checks the key with Api.resumen rather than Api.claveValida, because the Fallo's HTTP code is
 * needed to tell a wrong key from a network failure.
 */
@Composable
private fun PedirClave(alValida: (String) -> Unit) {
    var escrito by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var comprobando by remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Compras USA Manager", fontSize = 28.sp, color = Paleta.texto, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Escribe la clave del panel. Solo se pide una vez.", color = Paleta.suave)
        Spacer(Modifier.height(24.dp))

        // Input is trimmed on every keystroke, so leading or trailing spaces never reach the
        // server, and any earlier error is cleared.
        OutlinedTextField(
            value = escrito, onValueChange = { escrito = it.trim(); error = null },
            modifier = Modifier.fillMaxWidth(), singleLine = true, isError = error != null,
            label = { Text("Clave") }, supportingText = error?.let { { Text(it) } }
        )
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                comprobando = true
                alcance.launch {
                    runCatching { Api.resumen(escrito) }
                        .onSuccess { alValida(escrito) }
                        .onFailure {
                            // The Worker answers 401/403 to a wrong key; any other failure counts
                            // as a connection problem.
                            error = if (it is Api.Fallo && (it.codigo == 401 || it.codigo == 403))
                                "La clave no es correcta." else "No se pudo conectar. Revisa el wifi."
                        }
                    // Runs after either outcome, re-enabling the button.
                    comprobando = false
                }
            },
            enabled = escrito.isNotEmpty() && !comprobando,
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)
        ) { Text(if (comprobando) "Comprobando…" else "Entrar", fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun Principal(clave: String, alSalir: () -> Unit) {
    var pestana by remember { mutableIntStateOf(0) }
    Scaffold(
        containerColor = Paleta.fondo, contentWindowInsets = WindowInsets(0),
        bottomBar = {
            NavigationBar(containerColor = Paleta.fondo) {
                NavigationBarItem(selected = pestana == 0, onClick = { pestana = 0 },
                    icon = { Text("⟳", fontSize = 20.sp) }, label = { Text("Mis favoritos") })
                NavigationBarItem(selected = pestana == 1, onClick = { pestana = 1 },
                    icon = { Text("⚙", fontSize = 20.sp) }, label = { Text("Mis ofertas") })
            }
        }
    ) { relleno ->
        Box(Modifier.fillMaxSize().padding(relleno)) {
            // When tab 1 is shown, Sincronizar stays composed but shrunk to 0 dp. Its
            // Sincronizador, WebView and running coroutine therefore survive tab switches. Panel,
            // by contrast, only exists while tab 1 is selected, so its page reloads each time.
            Box(Modifier.fillMaxSize().then(if (pestana == 0) Modifier else Modifier.size(0.dp))) {
                Sincronizar(clave, alSalir)
            }
            if (pestana == 1) Panel(clave)
        }
    }
}

@Composable
private fun Sincronizar(clave: String, alSalir: () -> Unit) {
    val contexto = LocalContext.current
    val prefs = remember { contexto.getSharedPreferences("manager", Context.MODE_PRIVATE) }
    // Remembered so one Sincronizador, and its WebView, lives as long as this composable.
    val sincro = remember { Sincronizador(contexto) }
    val alcance = rememberCoroutineScope()

    val fase by sincro.fase
    var publicados by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Zero means no sync has ever finished; the status card and the auto-sync check both rely on
    // that.
    var ultima by remember { mutableLongStateOf(prefs.getLong("ultima", 0L)) }

    // Si no se puede leer la configuración, la lista que ya se ve se queda como está.
    suspend fun cargarPublicados() {
        // A missing "ofertas" array and a failed request both give null here.
        val arr = runCatching { Api.config().optJSONArray("ofertas") }.getOrNull()
        if (arr != null) publicados = (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    // Cuando el robot termina de leer, subimos el resultado al servidor y
    // traducimos solo lo que falta.
    sincro.alTerminarLectura = { arts ->
        alcance.launch {
            // Only articles with a "usd" or "eur" value go on to translation and publishing. With
            // three read articles, one lacking both prices, two are sent.
            sincro.subir(clave, arts)
            val faltantes = sincro.traducirLoQueFalta(
                clave,
                arts.filter { it.opt("usd") != null || it.opt("eur") != null })
            val resp = runCatching {
                Api.publicar(faltantes, clave)
            }.getOrNull()
            // Returns before the timestamp is saved, so "ultima" keeps its old value and the next
            // resume still counts as overdue.
            if (resp == null) { sincro.estado("Error", "No se pudo subir la sincronización."); return@launch }

            val n = resp.optInt("subidos")
            // Saved to the preferences for later launches and to state so the card updates at
            // once.
            prefs.edit().putLong("ultima", System.currentTimeMillis()).apply()
            ultima = System.currentTimeMillis()
            sincro.estado("Hecho", "$n artículos publicados")
            // Reloads from /config so the grid shows what the server now holds.
            cargarPublicados()
        }
    }

    // Loads the published list once, when this composable first enters composition.
    LaunchedEffect(Unit) { cargarPublicados() }

    // Al volver a la app, si han pasado más de 15 minutos y no hay nada en marcha, sincronizamos solos.
    LifecycleResumeEffect(Unit) {
        // SIN_SESION counts as busy, so returning to the app while the user is still logging in
        // does not restart the reading.
        val ocupado = fase in setOf(Fase.LEYENDO, Fase.TRADUCIENDO, Fase.PUBLICANDO, Fase.SIN_SESION)
        // With ultima at 0 the difference is the whole current time, so the first resume always
        // starts a sync unless one is busy.
        val viejo = System.currentTimeMillis() - ultima > MINUTOS_ENTRE_SINCRONIZACIONES * 60_000L
        if (!ocupado && viejo) sincro.empezar()
        // Nothing needs undoing on pause; the block is required by LifecycleResumeEffect.
        onPauseOrDispose { }
    }

    // Only while waiting for login, and only if the WebView has history, does Back step back
    // inside the page; otherwise the normal Back behaviour applies.
    BackHandler(enabled = fase == Fase.SIN_SESION && sincro.web.canGoBack()) {
        sincro.web.goBack()
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Tus favoritos", color = Paleta.texto, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            TextButton(onClick = alSalir) { Text("Salir", color = Paleta.suave) }
        }
        Text("Lo que marcas como favorito en Vinted es lo que ven los clientes.",
            color = Paleta.suave, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))

        // Tarjeta de estado
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Paleta.superficie).padding(16.dp)
        ) {
            Text("${publicados.size} artículos publicados", color = Paleta.texto,
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                if (ultima == 0L) "Aún no has sincronizado" else "Última sincronización: ${hace(ultima)}",
                color = Paleta.suave, fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))

            // Unlike ocupado, this excludes SIN_SESION, so the button stays visible then and reads
            // "Ya entré, sincronizar".
            val trabajando = fase in setOf(Fase.LEYENDO, Fase.TRADUCIENDO, Fase.PUBLICANDO)
            if (trabajando) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Paleta.acento)
                Spacer(Modifier.height(8.dp))
                // During LEYENDO, the running count from encontrados is appended to the message.
                Text(sincro.mensaje.value + if (fase == Fase.LEYENDO) " ${sincro.encontrados.intValue} encontrados" else "",
                    color = Paleta.texto)
            } else if (sincro.mensaje.value.isNotEmpty()) {
                // Errors show in the error colour, HECHO in green and any other phase in plain
                // text colour.
                Text(sincro.mensaje.value, color = when (fase) {
                    Fase.ERROR -> Paleta.error; Fase.HECHO -> Paleta.verde; else -> Paleta.texto })
                Spacer(Modifier.height(8.dp))
            }
            if (sincro.detalle.value.isNotEmpty())
                Text(sincro.detalle.value, color = Paleta.suave, fontSize = 11.sp)
            if (!trabajando) {
                // Only shown while no phase is working, so a second sync cannot start on top of a
                // running one.
                Button(onClick = { sincro.empezar() },
                    modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp)) {
                    Text(if (fase == Fase.SIN_SESION) "Ya entré, sincronizar" else "Sincronizar ahora",
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Aquí se ve qué lee el robot
        val verRobot = fase == Fase.LEYENDO || fase == Fase.SIN_SESION
        // The WebView is kept in the layout at height 0 when hidden instead of being removed, so
        // its page stays loaded between phases.
        Box(
            Modifier.fillMaxWidth().then(
                if (verRobot) Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                else Modifier.height(0.dp)
            )
        ) {
            // A View can have only one parent; the factory can run again when this node re-enters
            // composition, so the shared WebView is first detached from any previous container.
            AndroidView(
                factory = {
                    (sincro.web.parent as? ViewGroup)?.removeView(sincro.web)
                    sincro.web
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        if (!verRobot) {
            Text("Publicados", color = Paleta.suave, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp))
            // Lazy grid keys must be unique. Articles lacking "id" all get the empty string from
            // optString and share one key.
            LazyVerticalGrid(
                GridCells.Fixed(3), Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) { items(publicados, key = { it.optString("id") }) { PublicadoItem(it) } }
        }
    }
}

/**
 * The key travels in the URL fragment, which a browser does not send in the HTTP request. It is
 * left for the page's scripts, hence JavaScript and DOM storage are turned on.
 */
@Composable
private fun Panel(clave: String) {
    AndroidView(
        factory = { c ->
            WebView(c).apply {
                setBackgroundColor(Paleta.fondo.toArgb())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // With a WebViewClient set, links open inside this WebView instead of an external
                // browser.
                webViewClient = WebViewClient()
                loadUrl("${Api.servidor}/admin#clave=${Uri.encode(clave)}")
            }
        },
        modifier = Modifier.fillMaxSize().statusBarsPadding()
    )
}

/** Un artículo publicado: título, precio y estado. */
@Composable
private fun PublicadoItem(a: JSONObject) {
    // USD takes precedence over EUR, and with neither the price is empty. For example, usd 25
    // gives "$25" and eur 30 alone gives "30 €".
    val precio = a.opt("usd")?.let { "$$it" } ?: a.opt("eur")?.let { "$it €" } ?: ""
    Column(Modifier.clip(RoundedCornerShape(12.dp)).background(Paleta.superficie).padding(8.dp)) {
        Text(a.optString("titulo"), color = Paleta.texto, fontSize = 13.sp, maxLines = 2)
        Text(precio, color = Paleta.acento, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(a.optString("estado"), color = Paleta.suave, fontSize = 11.sp)
    }
}

/**
 * Whole minutes, truncated. For example, 90 min gives "hace 1 h" and 3000 min gives "hace 2 días".
 * A time in the future gives a negative count and "ahora mismo".
 */
private fun hace(t: Long): String {
    val min = (System.currentTimeMillis() - t) / 60000
    return when {
        min < 1 -> "ahora mismo"
        min < 60 -> "hace $min min"
        min < 1440 -> "hace ${min / 60} h"
        else -> "hace ${min / 1440} días"
    }
}
