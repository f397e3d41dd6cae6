package com.cynevex.comprasusa.manager

// Fases por las que pasa una foto.
enum class Fase { QUIETO, LEYENDO, SIN_SESION, TRADUCIENDO, PUBLICANDO, HECHO, ERROR }
