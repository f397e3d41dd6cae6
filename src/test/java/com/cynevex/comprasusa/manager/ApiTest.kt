/*
 * Exercises Api against the stub worker started before each test: batched translation keeps input
 * order, a failed batch keeps its texts, and a rejected call raises Api.Fallo with the worker's
 * code and message.
 */
package com.cynevex.comprasusa.manager

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun worker() = Worker.arrancar()

    @Test fun traducePorLotesSinCambiarElOrden() = runBlocking {
        val textos = (1..23).map { "Black dress $it" }
        assertEquals((1..23).map { "Negro vestido $it" }, Api.traducir(textos))
    }

    @Test fun unLoteQueFallaConservaSusTextos() = runBlocking {
        // With the worker stopped the batch fails; finally restarts it so later tests find a live
        // one.
        Worker.parar()
        try { assertEquals(listOf("Black dress"), Api.traducir(listOf("Black dress"))) } finally { Worker.arrancar() }
    }

    @Test fun unFalloLlevaElCodigoYElErrorDelWorker() = runBlocking {
        val fallo = runCatching { Api.publicar(JSONArray(), "mala") }.exceptionOrNull() as Api.Fallo
        assertEquals(401, fallo.codigo)
        assertEquals("Clave incorrecta", fallo.message)
    }
}
