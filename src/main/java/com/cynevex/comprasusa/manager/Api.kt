package com.cynevex.comprasusa.manager

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Cliente de la API del Worker.
object Api {

    // Un fallo lleva el código HTTP de la respuesta.
    class Fallo(val codigo: Int, m: String) : Exception(m)

    // Dirección del Worker; la propiedad del sistema "comprasusa.worker" la cambia.
    val servidor: String = System.getProperty("comprasusa.worker") ?: "https://tienda-api.example"

    // Petición genérica: devuelve el cuerpo de la respuesta o lanza un Fallo con el
    // campo "error" del cuerpo (o "Error <código>" si no se puede leer).
    suspend fun pedir(
        metodo: String, ruta: String, cuerpo: String? = null,
        clave: String? = null
    ): String = withContext(Dispatchers.IO) {
        val conexion = URL(servidor + ruta).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = metodo
            conexion.connectTimeout = 10_000
            conexion.readTimeout = 40_000
            conexion.setRequestProperty("Content-Type", "application/json")
            // Sin clave no se pone cabecera de autorización.
            if (clave != null)
                conexion.setRequestProperty("Authorization", "Bearer $clave")
            if (cuerpo != null) {
                conexion.doOutput = true
                // toByteArray encodes the body as UTF-8.
                conexion.outputStream.use { it.write(cuerpo.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the reply, so the body must
            // already be written.
            val codigo = conexion.responseCode
            // Un error llega con cuerpo y hay que leerlo: ahí viene el motivo.
            val texto = (if (codigo in 200..299) conexion.inputStream
                         else conexion.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (codigo !in 200..299) {
                // A body that is not JSON makes JSONObject throw, and runCatching turns that into
                // the "Error <code>" message; so does a JSON body without "error".
                val motivo = runCatching { JSONObject(texto).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                throw Fallo(codigo, motivo ?: "Error $codigo")
            }
            texto
        } finally {
            // Runs both on success and when a Fallo is thrown, so the connection is always
            // released.
            conexion.disconnect()
        }
    }

    // La clave vale si el login responde sin error.
    suspend fun claveValida(clave: String): Boolean = runCatching {
        // Any exception, whether network or HTTP, counts as an invalid key.
        pedir("POST", "/admin/login", cuerpo = "{}", clave = clave)
    }.isSuccess

    // Resumen del panel; lanza un Fallo si el Worker no acepta la clave.
    suspend fun resumen(clave: String): JSONObject = JSONObject(pedir("GET", "/admin/resumen", clave = clave))

    suspend fun config(): JSONObject = JSONObject(pedir("GET", "/config"))

    // Se traduce por lotes de 10. Si un lote falla, sus textos se quedan como estaban;
    // una entrada nula o ausente en la respuesta conserva el texto original.
    suspend fun traducir(textos: List<String>): List<String> {
        val resultado = mutableListOf<String>()
        // For example, 23 texts give batches of 10, 10 and 3, and the result keeps the input's
        // order and size.
        for (trozo in textos.chunked(10)) {
            resultado += runCatching {
                val body = JSONObject().put("textos", JSONArray(trozo)).toString()
                val arr = JSONObject(pedir("POST", "/traducir", cuerpo = body))
                    .getJSONArray("traducciones")
                trozo.indices.map { i ->
                    if (arr.isNull(i)) trozo[i] else arr.getString(i)
                }
            }.getOrDefault(trozo)
        }
        return resultado
    }

    // Publica los artículos y devuelve la respuesta del Worker.
    suspend fun publicar(articulos: JSONArray, clave: String): JSONObject {
        val body = JSONObject().put("articulos", articulos).toString()
        return JSONObject(pedir("PUT", "/admin/favoritos", cuerpo = body, clave = clave))
    }
}
