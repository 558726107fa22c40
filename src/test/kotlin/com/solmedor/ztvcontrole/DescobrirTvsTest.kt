package com.solmedor.ztvcontrole

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DescobrirTvsTest {
    @Test
    fun respostasForaDoFormatoSaoDescartadasEAsOutrasTemPadroes() {
        // Only the last two should survive: the first has three fields, the second another prefix,
        // the third a blank name; "abc" is expected to fall back to port 8080.
        val respostas = listOf(
            "ZTV_HERE|127.0.0.2|Sala",
            "OUTRA|127.0.0.3|Quarto|8081",
            "ZTV_HERE|127.0.0.4| |9000",
            "ZTV_HERE|127.0.0.5|Quarto|abc",
            "ZTV_HERE|127.0.0.4|Cozinha|9000"
        )
        val tvs = DatagramSocket(InetSocketAddress("127.0.0.1", 5001)).use { socket ->
            thread {
                val busca = DatagramPacket(ByteArray(64), 64)
                socket.receive(busca)
                respostas.forEach { socket.send(DatagramPacket(it.toByteArray(), it.length, busca.socketAddress)) }
            }
            runBlocking { descobrirTvs(5001) }
        }
        assertEquals(listOf(TvDevice("Cozinha", "127.0.0.4", 9000), TvDevice("Quarto", "127.0.0.5", 8080)), tvs)
    }
}
