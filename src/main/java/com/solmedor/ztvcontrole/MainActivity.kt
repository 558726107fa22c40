package com.solmedor.ztvcontrole

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {

    /**
     * Both ports stay fixed for the activity's lifetime and reach the UI only as TelaControle
     * arguments.
     */
    private val portaHttpPadrao = 8080
    private val portaDiscovery = 5001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF071120)
                ) {
                    // Fills the whole screen over a dark background.
                    TelaControle(portaHttpPadrao, portaDiscovery)
                }
            }
        }
    }
}
