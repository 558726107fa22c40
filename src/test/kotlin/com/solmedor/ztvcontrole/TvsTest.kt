/*
 * End-to-end tests of discovery and key sending against a TvSimulada on loopback. Port 0 lets its
 * HTTP server take a free port, read back as porta, and @After stops it after each test.
 */
package com.solmedor.ztvcontrole

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TvSimulada

@RunWith(RobolectricTestRunner::class)
class TvsTest {
    private val tv = TvSimulada("Sala", 0)
    private val porta = tv.http.address.port

    @After
    fun parar() = tv.parar()

    @Test
    fun buscarTvsListaATvQueResponde() {
        val tela = Tela()
        tela.clicar("Buscar TVs")
        tela.esperar("Encontradas: 1")
        assertTrue("Sala (127.0.0.1:$porta)" in tela.textos())
    }

    @Test
    fun semTvNadaEncontradoNemEnviado() {
        // With the TV stopped before the screen opens, no UDP reply comes, so discovery must
        // report none; a key pressed before any selection is refused first.
        tv.parar()
        val tela = Tela()
        tela.clicar("↑")
        tela.esperar("Selecione uma TV primeiro")
        tela.clicar("Buscar TVs")
        tela.esperar("Nenhuma TV encontrada")
    }

    @Test
    fun aTvEscolhidaRecebeAsTeclasOuAFalhaAparece() {
        val tela = Tela()
        tela.clicar("Buscar TVs")
        tela.esperar("Encontradas: 1")
        tela.clicar("Sala (127.0.0.1:$porta)")
        tela.esperar("TV selecionada: Sala (127.0.0.1:$porta)")
        assertTrue("TV atual: Sala - 127.0.0.1:$porta" in tela.textos())
        tela.clicar("↑")
        tela.esperar("Comando enviado: CIMA")
        tela.clicar("Vol +")
        tela.esperar("Comando enviado: VOLUME_UP")
        // The TV records each decoded query value, so these two, in click order, show one request
        // per key.
        assertEquals(listOf("cmd=CIMA", "cmd=VOLUME_UP"), tv.recebidos)

        tv.parar()
        // A server with no paths answers 404 to /remote.
        val semCaminhos = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0).apply { start() }
        tela.clicar("Voltar")
        tela.esperar("Falha ao enviar: VOLTAR")
        semCaminhos.stop(0)
        tela.clicar("Vol -")
        tela.esperar("Falha ao enviar: VOLUME_DOWN")
    }
}
