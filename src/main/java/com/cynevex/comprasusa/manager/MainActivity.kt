package com.cynevex.comprasusa.manager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    // Barras del sistema transparentes con estilo oscuro.
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Called before setContent. The dark style gives light bar icons over the app's dark
        // background.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent { AppBot() }
    }
}
