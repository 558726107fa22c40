/*
 * Tests the microphone flow with Robolectric's shadow speech recognizer and a TvSimulada found
 * through discovery. Ready signals, results and errors are injected through the shadow's trigger
 * methods on the latest recognizer the app created. The TV's received list shows what reached its
 * HTTP side.
 */
package com.solmedor.ztvcontrole

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.TvSimulada

@RunWith(RobolectricTestRunner::class)
class VozTest {
    private val tv = TvSimulada("Sala", 0)
    /**
     * Looked up on each access, so it names the recognizer most recently created.
     */
    private val reconhecedor get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @After
    fun parar() = tv.parar()

    /**
     * Grants RECORD_AUDIO before Tela starts the activity, then discovers and selects the TV so
     * voice tests begin with a device chosen.
     */
    private fun telaComTv(permitido: Boolean = true): Tela {
        if (permitido) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tela = Tela()
        tela.clicar("Buscar TVs")
        tela.esperar("Encontradas: 1")
        tela.clicar("Sala (127.0.0.1:${tv.http.address.port})")
        return tela
    }

    /**
     * Builds a results bundle with one candidate under RESULTS_RECOGNITION, as a recognizer
     * reports it.
     */
    private fun resultado(texto: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(texto)) }

    @Test
    fun semTvOMicrofoneNaoOuveEFecharDestroiOReconhecedor() {
        val tela = Tela()
        tela.clicar("Microfone")
        tela.esperar("Selecione uma TV antes de usar o microfone")
        // A null last intent shows that listening never started.
        assertNull(reconhecedor.lastRecognizerIntent)
        tela.controle.destroy()
        // Destroying the activity must also destroy the recognizer.
        assertTrue(reconhecedor.isDestroyed)
    }

    @Test
    fun semPermissaoPedeENegadaAvisa() {
        val tela = telaComTv(permitido = false)
        tela.clicar("Microfone")
        // The app must ask for RECORD_AUDIO alone; the denial is then fed back by hand with the
        // same request code.
        val pedido = shadowOf(tela.controle.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), pedido.requestedPermissions.toList())
        assertNull(reconhecedor.lastRecognizerIntent)
        @Suppress("DEPRECATION")
        tela.controle.get().onRequestPermissionsResult(
            pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        tela.esperar("Permissão de microfone negada")
    }

    @Test
    fun aVozReconhecidaChegaATv() {
        val tela = telaComTv()
        tela.clicar("Microfone")
        val intent = reconhecedor.lastRecognizerIntent
        assertEquals("pt-BR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
        reconhecedor.triggerOnReadyForSpeech(Bundle())
        tela.esperar("Ouvindo...")
        assertTrue("Parar microfone" in tela.textos())
        // The padded text shows trimming before sending: both the status and the TV's record lack
        // the spaces.
        reconhecedor.triggerOnResults(resultado(" aumentar volume "))
        tela.esperar("Voz enviada: aumentar volume")
        assertTrue("Microfone" in tela.textos())
        assertEquals(listOf("text=aumentar volume"), tv.recebidos)
    }

    @Test
    fun textoVazioErroParadaEFalhaDeEnvio() {
        val tela = telaComTv()
        tela.clicar("Microfone")
        // A blank result sends nothing; each later step clicks Microfone again to start a new
        // listen.
        reconhecedor.triggerOnResults(resultado("  "))
        tela.esperar("Nenhum texto reconhecido")
        tela.clicar("Microfone")
        reconhecedor.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        tela.esperar("Erro voz: ${SpeechRecognizer.ERROR_NO_MATCH}")
        tela.clicar("Microfone")
        reconhecedor.triggerOnReadyForSpeech(Bundle())
        tela.esperar("Ouvindo...")
        tela.clicar("Parar microfone")
        tela.esperar("Microfone parado")
        // None of the blank, error or stopped sessions reached the TV.
        assertEquals(emptyList<String>(), tv.recebidos)
        // With the TV stopped, a recognized text cannot be delivered, and the send failure must
        // show.
        tv.parar()
        tela.clicar("Microfone")
        reconhecedor.triggerOnResults(resultado("ola"))
        tela.esperar("Falha ao enviar voz")
    }
}
