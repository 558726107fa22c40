/*
 * Holds the activity, the remote-control screen and the network helpers that reach a TV over the
 * local network. MainActivity only installs TelaControle with two fixed ports. TelaControle keeps
 * all screen state in remembered MutableState holders that its buttons, the speech listener and
 * its coroutines write to. A search goes through buscarTvs into descobrirTvs, which broadcasts a
 * UDP probe and gathers replies. Tapping a found TV fills the IP and port that every later command
 * uses. Buttons call enviarComando, which runs enviarComandoHttp on the IO dispatcher, while the
 * listener sends recognized speech through enviarVozHttp.
 */
package com.solmedor.ztvcontrole

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * HTTP port used until a TV is chosen from discovery; after that, the TV's reply supplies its
     * own port.
     */
    private val portaHttpPadrao = 8080
    /**
     * UDP port the discovery probe is sent to.
     */
    private val portaDiscovery = 5001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF071120)
                ) {
                    TelaControle(portaHttpPadrao, portaDiscovery)
                }
            }
        }
    }
}

@Composable
fun TelaControle(
    portaHttpPadrao: Int,
    portaDiscovery: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Empty until a TV card is tapped. enviarComando, the microphone button and the voice listener
    // all check for a blank value and refuse to work without a target.
    val tvIp = remember { mutableStateOf("") }
    val tvPorta = remember { mutableStateOf(portaHttpPadrao) }
    val status = remember { mutableStateOf("Pronto") }
    val tvsEncontradas = remember { mutableStateOf<List<TvDevice>>(emptyList()) }
    // Kept apart from tvIp and tvPorta. It drives the highlight and the heading, while commands
    // and voice read only the IP and port.
    val tvSelecionada = remember { mutableStateOf<TvDevice?>(null) }
    // The listener's onReadyForSpeech sets this true. Errors, results and the stop branch set it
    // false. It decides whether the microphone button starts or stops listening, and sets its
    // color and label.
    val ouvindo = remember { mutableStateOf(false) }
    // Created once per composition. The SpeechRecognizerDisposable returned by the
    // DisposableEffect below destroys it.
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }

    // Only a denial is reported. On a grant nothing starts, so the user presses the microphone
    // button again to begin listening.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            status.value = "Permissão de microfone negada"
        }
    }

    // Keyed on Unit, so the listener is attached once. It receives the state holders themselves
    // rather than their values, so it reads the IP and port that are current when a result
    // arrives.
    DisposableEffect(Unit) {
        recognizer.setRecognitionListener(TelaControleVoiceListener(ouvindo, status, scope, tvIp, tvPorta))

        SpeechRecognizerDisposable(recognizer)
    }

    // Restarts whenever the selected TV changes and runs after that recomposition. Its message
    // therefore replaces the one written by the card's click.
    LaunchedEffect(tvSelecionada.value) {
        tvSelecionada.value?.let {
            status.value = "TV selecionada: ${it.nome} (${it.ip}:${it.portaHttp})"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF071120))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "ZTV Controle",
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = tvSelecionada.value?.let {
                "TV atual: ${it.nome} - ${it.ip}:${it.portaHttp}"
            } ?: "Nenhuma TV selecionada",
            color = Color(0xFF9FC3FF),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Each tap launches a separate search of about three seconds in the screen's scope.
            // Whichever search finishes last sets the list and the status.
            Button(
                onClick = {
                    scope.launch { buscarTvs(portaDiscovery, status, tvsEncontradas) }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4EA1FF), contentColor = Color.White),
                content = BotaoBuscarTvs.conteudo
            )
        }

        Spacer(Modifier.height(16.dp))

        // Hidden while empty, which is also the state after a search that found nothing.
        if (tvsEncontradas.value.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Selection is matched on IP and port only. Discovery already keys its results on
                // that pair, so at most one card is highlighted.
                tvsEncontradas.value.forEach { tv ->
                    val selecionada = tvSelecionada.value?.ip == tv.ip && tvSelecionada.value?.portaHttp == tv.portaHttp
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                width = if (selecionada) 2.dp else 0.dp,
                                color = if (selecionada) Color.White else Color.Transparent,
                                shape = RoundedCornerShape(14.dp)
                            ),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = if (selecionada) Color(0xFF163152) else Color(0xFF0E1B31))
                    ) {
                        // Copies the TV's address into tvIp and tvPorta, which are the values the
                        // command and voice paths actually use.
                        TextButton(
                            onClick = {
                                tvSelecionada.value = tv
                                tvIp.value = tv.ip
                                tvPorta.value = tv.portaHttp
                                status.value = "Conectado em ${tv.nome}"
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = "${tv.nome} (${tv.ip}:${tv.portaHttp})",
                                color = Color.White,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Each lambda reads tvIp and tvPorta at click time, so a command goes to the TV
                // selected when the button was pressed.
                BotaoDirecional("↑", onClick = {
                    enviarComando(scope, tvIp.value, tvPorta.value, "CIMA") { msg -> status.value = msg }
                })
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BotaoDirecional("←", onClick = {
                        enviarComando(scope, tvIp.value, tvPorta.value, "ESQUERDA") { msg -> status.value = msg }
                    })
                    Spacer(Modifier.width(12.dp))
                    BotaoDirecional("OK", 82.dp, onClick = {
                        enviarComando(scope, tvIp.value, tvPorta.value, "OK") { msg -> status.value = msg }
                    })
                    Spacer(Modifier.width(12.dp))
                    BotaoDirecional("→", onClick = {
                        enviarComando(scope, tvIp.value, tvPorta.value, "DIREITA") { msg -> status.value = msg }
                    })
                }
                Spacer(Modifier.height(10.dp))
                BotaoDirecional("↓", onClick = {
                    enviarComando(scope, tvIp.value, tvPorta.value, "BAIXO") { msg -> status.value = msg }
                })
            }
        }

        Spacer(Modifier.height(22.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            BotaoAcao("Voltar", onClick = {
                enviarComando(scope, tvIp.value, tvPorta.value, "VOLTAR") { msg -> status.value = msg }
            })
            Spacer(Modifier.width(8.dp))
            BotaoAcao("Vol +", onClick = {
                enviarComando(scope, tvIp.value, tvPorta.value, "VOLUME_UP") { msg -> status.value = msg }
            })
            Spacer(Modifier.width(8.dp))
            BotaoAcao("Vol -", onClick = {
                enviarComando(scope, tvIp.value, tvPorta.value, "VOLUME_DOWN") { msg -> status.value = msg }
            })
        }

        Spacer(Modifier.height(16.dp))

        // The checks run in order. With no TV, nothing else happens. Next, a missing RECORD_AUDIO
        // grant is requested. Next, an active session is stopped. Otherwise, listening starts.
        Button(
            onClick = {
                when {
                    tvIp.value.isBlank() -> status.value = "Selecione uma TV antes de usar o microfone"
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED -> launcher.launch(Manifest.permission.RECORD_AUDIO)
                    // ouvindo turns true only when the recognizer reports readiness. A second tap
                    // before that point reaches the else branch again instead of stopping.
                    ouvindo.value -> {
                        recognizer.stopListening()
                        ouvindo.value = false
                        status.value = "Microfone parado"
                    }
                    else -> {
                        // Requests free-form pt-BR with a single result and no partials. The
                        // listener uses only the first hypothesis in any case.
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        }
                        // ouvindo is not set here; the listener sets it once the recognizer is
                        // ready.
                        recognizer.startListening(intent)
                    }
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = if (ouvindo.value) Color(0xFFD9534F) else Color(0xFF4EA1FF), contentColor = Color.White)
        ) {
            Text(if (ouvindo.value) "Parar microfone" else "Microfone")
        }

        Spacer(Modifier.height(18.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0E1B31)),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text(
                text = status.value,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp)
            )
        }
    }
}

/**
 * Round button with a default diameter of 72.dp; the OK key passes 82.dp.
 */
@Composable
fun BotaoDirecional(txt: String, tamanho: Dp = 72.dp, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.size(tamanho),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4EA1FF), contentColor = Color.White)
    ) {
        Text(txt)
    }
}

@Composable
fun BotaoAcao(txt: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF173154), contentColor = Color.White)
    ) {
        Text(txt)
    }
}

/**
 * Launches in the given scope and reports progress only through onStatus. A blank IP ends at once
 * with a prompt. Otherwise it posts a sending message, awaits enviarComandoHttp and posts success
 * or failure for cmd. Nothing is retried.
 */
private fun enviarComando(
    scope: CoroutineScope,
    ip: String,
    portaHttp: Int,
    cmd: String,
    onStatus: (String) -> Unit
) {
    scope.launch {
        if (ip.isBlank()) {
            onStatus("Selecione uma TV primeiro")
            return@launch
        }

        onStatus("Enviando: $cmd")
        val ok = enviarComandoHttp(ip, portaHttp, cmd)
        onStatus(if (ok) "Comando enviado: $cmd" else "Falha ao enviar: $cmd")
    }
}

private suspend fun enviarComandoHttp(ip: String, portaHttp: Int, cmd: String): Boolean =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val cmdEnc = URLEncoder.encode(cmd, "UTF-8")
            val url = URL("http://$ip:$portaHttp/remote?cmd=$cmdEnc")

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2500
                readTimeout = 2500
                doInput = true
            }

            conn.connect()
            val code = conn.responseCode
            // The body is read and discarded so the exchange completes. errorStream can be null,
            // which is why the calls after it are null-safe.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }
            code in 200..299
        } catch (e: Exception) {
            false
        } finally {
            // Runs after success, an error code or an exception. conn is still null if building
            // the URL or opening the connection threw.
            conn?.disconnect()
        }
    }

/**
 * Same request shape as enviarComandoHttp, but to /voice with 3.5 s timeouts. URLEncoder uses form
 * encoding, so the phrase "ligar tv" is sent as text=ligar+tv.
 */
internal suspend fun enviarVozHttp(ip: String, portaHttp: Int, texto: String): Boolean =
    withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val textoEnc = URLEncoder.encode(texto, "UTF-8")
            val url = URL("http://$ip:$portaHttp/voice?text=$textoEnc")

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3500
                readTimeout = 3500
                doInput = true
            }

            conn.connect()
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }
            code in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

/**
 * Sends one DISCOVER_ZTV datagram and collects replies for about 3 s, returning distinct TVs in
 * first-seen order. If the socket fails, it returns what was gathered so far, which may be an
 * empty list.
 */
internal suspend fun descobrirTvs(porta: Int): List<TvDevice> = withContext(Dispatchers.IO) {
    // Keyed by "ip:port", so repeated replies from one TV collapse. A later reply replaces the
    // entry's value but keeps its position.
    val resultados = linkedMapOf<String, TvDevice>()
    var socket: DatagramSocket? = null

    try {
        socket = DatagramSocket().apply {
            broadcast = true
            // Each receive blocks at most 500 ms, which lets the loop recheck the deadline. A
            // receive begun just before the deadline can stretch the search by up to that much.
            soTimeout = 500
        }

        val mensagem = "DISCOVER_ZTV".toByteArray()
        val pacoteBusca = DatagramPacket(
            mensagem,
            mensagem.size,
            InetAddress.getByName(System.getProperty("ztv.broadcast", "255.255.255.255")),
            porta
        )

        socket.send(pacoteBusca)

        // The 3 s window starts after the probe is sent.
        val fimTempo = System.currentTimeMillis() + 3000

        while (System.currentTimeMillis() < fimTempo) {
            try {
                // Replies longer than 1024 bytes are cut to fit the buffer.
                val buffer = ByteArray(1024)
                val pacoteResposta = DatagramPacket(buffer, buffer.size)
                socket.receive(pacoteResposta)

                val resposta = String(pacoteResposta.data, 0, pacoteResposta.length).trim()
                if (resposta.startsWith("ZTV_HERE")) {
                    val partes = resposta.split("|")
                    if (partes.size >= 4) {
                        val ipTv = partes[1].trim()
                        val nomeTv = partes[2].trim().ifBlank { "ZTV" }
                        val portaTv = partes[3].trim().toIntOrNull() ?: 8080
                        val chave = "$ipTv:$portaTv"
                        resultados[chave] = TvDevice(nomeTv, ipTv, portaTv)
                    }
                }
            } catch (_: Exception) {
                // ignora timeout de recepção e continua ouvindo até o fim do prazo
            }
        }
    } catch (_: Exception) {
        // falha no socket: devolve o que já foi encontrado
    } finally {
        // Closed whether the loop ends at its deadline or the socket fails.
        socket?.close()
    }

    resultados.values.toList()
}
