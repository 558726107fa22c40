/*
 * Name, IP and HTTP port of a TV found by discovery.
 */
package com.solmedor.ztvcontrole

data class TvDevice(
    val nome: String,
    val ip: String,
    val portaHttp: Int
)
