package com.cynevex.comprasusa.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque de la app en esta máquina (no es una prueba: mvn -B test -Dtest=Pantalla). Robolectric
 * abre MainActivity y lo que se ve queda en target/pantalla.png. Con -Dclave=… la escribe y pulsa
 * «Entrar»; la lectura de favoritos que la app empieza entonces corre sobre stubs/vinted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Pantalla {
    @get:Rule val app = createEmptyComposeRule()

    @Test fun arrancar() {
        val actividad = abrir()
        System.getProperty("clave")?.let { clave ->
            app.onNodeWithText("Clave").performTextInput(clave)
            app.onNodeWithText("Entrar").performClick()
            app.waitUntil(15_000) { app.onAllNodesWithText("Comprobando…").fetchSemanticsNodes().isEmpty() }
            app.waitForIdle()
            actividad.webs().firstOrNull()?.let { web ->
                while (JSONObject(leerVinted(web).last()).opt("siguiente") is String) continue
                app.esperar("Sincronizar ahora")
            }
        }
        app.waitForIdle()
        val vista = actividad.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
