/*
 * Compose effect cleanup that destroys the wrapped SpeechRecognizer when its DisposableEffect
 * leaves composition.
 */
package com.solmedor.ztvcontrole

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

// Classe customizada para dispose

class SpeechRecognizerDisposable(
    private val speechRecognizer: SpeechRecognizer
) : DisposableEffectResult {
    override fun dispose() {
        speechRecognizer.destroy()
    }
}
