package com.cynevex.comprasusa.manager

import androidx.compose.ui.graphics.Color

// Paleta de la app.
object C {
    /**
     * ARGB hex: the leading FF means fully opaque.
     */
    val Fondo = Color(0xFF121517)
    val Sup = Color(0xFF1B1F22)
    val Texto = Color(0xFFECF0F0)
    val Suave = Color(0xFFA0AAAC)
    val Acento = Color(0xFFF2B84B)
    val Verde = Color(0xFF2EC4A6)
    val Error = Color(0xFFE5677A)
}
