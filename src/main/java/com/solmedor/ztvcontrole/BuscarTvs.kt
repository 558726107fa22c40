/*
 * Sets the status to searching, runs descobrirTvs on the given discovery port, then stores the TVs
 * found and reports either none or their count.
 */
package com.solmedor.ztvcontrole

import androidx.compose.runtime.MutableState

internal suspend fun buscarTvs(
    portaDiscovery: Int,
    statusState: MutableState<String>,
    listaTvsState: MutableState<List<TvDevice>>
) {
    statusState.value = "Buscando TVs..."

    val encontradas = descobrirTvs(portaDiscovery)

    listaTvsState.value = encontradas
    statusState.value =
        if (encontradas.isEmpty()) {
            "Nenhuma TV encontrada"
        } else {
            "Encontradas: ${encontradas.size}"
        }
}
