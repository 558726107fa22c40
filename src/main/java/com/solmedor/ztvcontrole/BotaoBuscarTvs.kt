package com.solmedor.ztvcontrole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the Buscar TVs button content as one shared lambda instance.
 */
internal object BotaoBuscarTvs {
	// Content of the "Buscar TVs" button
	val conteudo: @Composable RowScope.() -> Unit = { Text("Buscar TVs") }
}
