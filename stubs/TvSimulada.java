// Stand-in for the TV, a device that is not here: it answers DISCOVER_ZTV on UDP 127.0.0.1:5001 with
// "ZTV_HERE|127.0.0.1|<nome>|<porta http>" and serves /remote?cmd=... and /voice?text=... over HTTP
// on 127.0.0.1, printing each command and text it gets. Start: java stubs/TvSimulada.java Sala 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TvSimulada {
    /** Each "cmd=..." and "text=..." received, decoded, in order. */
    public final List<String> recebidos = new CopyOnWriteArrayList<>();
    public final HttpServer http;
    private final DatagramSocket udp;

    public TvSimulada(String nome, int portaHttp) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", portaHttp), 0);
        http.createContext("/remote", troca -> responder(troca, "cmd"));
        http.createContext("/voice", troca -> responder(troca, "text"));
        http.start();
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5001));
        byte[] resposta = ("ZTV_HERE|127.0.0.1|" + nome + "|" + http.getAddress().getPort()).getBytes(UTF_8);
        Thread escuta = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                    udp.receive(pacote);
                    if (new String(pacote.getData(), 0, pacote.getLength(), UTF_8).trim().equals("DISCOVER_ZTV")) {
                        udp.send(new DatagramPacket(resposta, resposta.length, pacote.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // socket fechado por parar()
                }
            }
        });
        escuta.setDaemon(true);
        escuta.start();
    }

    private void responder(HttpExchange troca, String chave) throws IOException {
        String valor = "";
        String query = troca.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            if (par.startsWith(chave + "=")) {
                valor = URLDecoder.decode(par.substring(chave.length() + 1), UTF_8);
            }
        }
        System.out.println(chave + "=" + valor);
        recebidos.add(chave + "=" + valor);
        troca.sendResponseHeaders(200, -1);
        troca.close();
    }

    public void parar() {
        udp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TvSimulada tv = new TvSimulada(args[0], Integer.parseInt(args[1]));
        System.out.println("TV " + args[0] + " em 127.0.0.1:" + tv.http.getAddress().getPort());
    }
}
