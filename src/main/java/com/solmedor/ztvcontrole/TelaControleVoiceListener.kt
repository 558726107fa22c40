/*
 * Passes SpeechRecognizer callbacks into the screen's Compose state and sends recognized speech to
 * the selected TV. onReadyForSpeech raises the listening flag, and onError or onResults lowers it.
 * The IP and port are read from state when a result arrives.
 */
package com.solmedor.ztvcontrole

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TelaControleVoiceListener(
    private val ouvindoState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val scope: CoroutineScope,
    private val ipTvState: MutableState<String>,
    private val portaHttpState: MutableState<Int>
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        ouvindoState.value = true
        statusState.value = "Ouvindo..."
    }

    override fun onBeginningOfSpeech() {
        statusState.value = "Pode falar..."
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        statusState.value = "Processando voz..."
    }

    /**
     * error is the recognizer's numeric code, shown without mapping.
     */
    override fun onError(error: Int) {
        ouvindoState.value = false
        statusState.value = "Erro voz: $error"
    }

    override fun onResults(results: Bundle?) {
        ouvindoState.value = false

        // Only the first hypothesis is used. A null bundle, a missing list or an empty list all
        // become an empty string and end with the no-text message.
        val texto = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            .orEmpty()
            .trim()

        if (texto.isBlank()) {
            statusState.value = "Nenhum texto reconhecido"
            return
        }

        if (ipTvState.value.isBlank()) {
            statusState.value = "Selecione uma TV antes de usar a voz"
            return
        }

        // The HTTP call suspends off the main thread inside enviarVozHttp, so this callback
        // returns at once.
        scope.launch {
            statusState.value = "Enviando voz: $texto"
            val ok = enviarVozHttp(
                ipTvState.value,
                portaHttpState.value,
                texto
            )
            statusState.value = if (ok) {
                "Voz enviada: $texto"
            } else {
                "Falha ao enviar voz"
            }
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {}

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
