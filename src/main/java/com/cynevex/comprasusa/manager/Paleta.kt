/*
 * Fixed dark colours shared by all screens for backgrounds, cards, text, accents, success and
 * errors.
 */
package com.cynevex.comprasusa.manager

import androidx.compose.ui.graphics.Color

// Paleta de la app.
object Paleta {
    val fondo = Color(0xFF121517)
    val superficie = Color(0xFF1B1F22)
    val texto = Color(0xFFECF0F0)
    val suave = Color(0xFFA0AAAC)
    val acento = Color(0xFFF2B84B)
    val verde = Color(0xFF2EC4A6)
    val error = Color(0xFFE5677A)
}
