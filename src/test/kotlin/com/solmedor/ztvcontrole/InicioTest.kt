/*
 * Opens the app through its launcher entry and checks that the first screen shows the title, the
 * empty selection, the search button, every control key and the Pronto status.
 */
package com.solmedor.ztvcontrole

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test
    fun oLauncherAbreOControle() {
        val textos = Tela().textos()
        val esperados = listOf(
            "ZTV Controle", "Nenhuma TV selecionada", "Buscar TVs", "↑", "←", "OK", "→", "↓",
            "Voltar", "Vol +", "Vol -", "Microfone", "Pronto"
        )
        assertTrue("$textos", textos.containsAll(esperados))
    }
}
