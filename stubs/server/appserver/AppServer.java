// Stand-in for the app's web server (.../android/fastdating/*.php), which can't be had here, written from the
// app's calls. Users come from a text file, one a line: deviceToken, sex, cerco, city, country, lat, lon;
// messages live in memory. The app reaches it as its HTTPS proxy: each CONNECT, whatever its host, is tunnelled
// to the server's own TLS port, whose self-signed certificate (made by keytool at the first start) names both
// of the app's hosts; only the path of each request counts.
// Start: java stubs/server/appserver/AppServer.java PORT USERS PHOTOS
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppServer implements HttpHandler {

    private static final Path SAMPLE = Path.of("stubs", "sample");
    private static final char[] PASSWORD = "appserver".toCharArray();
    private static SSLContext ssl;

    private final List<String[]> utenti = new ArrayList<>();
    private final List<Map<String, String>> messaggi = new ArrayList<>();
    private final Path foto;
    private HttpsServer server;
    private ServerSocket proxy;

    public static void main(String[] args) throws IOException {
        new AppServer(Path.of(args[1]), Path.of(args[2])).start(Integer.parseInt(args[0]));
    }

    public AppServer(Path users, Path photos) throws IOException {
        for (String riga : Files.readAllLines(users)) {
            if (!riga.isBlank()) {
                String[] u = riga.split(",");
                for (int i = 0; i < u.length; i++) u[i] = u[i].trim();
                utenti.add(u);
            }
        }
        foto = photos;
    }

    public void start(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException chiuso) {
                // stop()
            }
        }).start();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    // chiavi e certificato del server, e la fiducia in esso per chi lo chiama (i test)
    public static synchronized SSLContext ssl() throws IOException {
        if (ssl == null) {
            Path archivio = Files.createTempDirectory("appserver").resolve("appserver.p12");
            try {
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "appserver", "-keyalg", "RSA", "-validity", "30",
                        "-dname", "CN=www.app-server.example", "-ext", "SAN=dns:www.app-server.example,dns:www.appserver.example",
                        "-storetype", "PKCS12", "-keystore", archivio.toString(), "-storepass", new String(PASSWORD))
                        .inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool: " + keytool.exitValue());
                KeyStore chiavi = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(archivio)) {
                    chiavi.load(in, PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(chiavi, PASSWORD);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(chiavi);
                ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return ssl;
    }

    // salta la richiesta CONNECT fino alla riga vuota, poi copia i byte nei due versi
    private void tunnel(Socket client) {
        try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder richiesta = new StringBuilder();
            while (!richiesta.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                richiesta.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(https.getOutputStream());
                    https.shutdownOutput();
                } catch (IOException chiuso) {
                    // l'altro verso ha chiuso
                }
            }).start();
            https.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException chiuso) {
            // il client o il server ha chiuso
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String nome = path.substring(path.lastIndexOf('/') + 1);
        byte[] corpo = null;
        if (path.contains("/photousers/") || path.contains("/sample/")) {
            Path file = (path.contains("/sample/") ? SAMPLE : foto).resolve(nome);
            if (Files.isRegularFile(file)) corpo = Files.readAllBytes(file);
        } else {
            String risposta;
            synchronized (this) {
                risposta = rispondi(nome, query(ex.getRequestURI().getRawQuery()));
            }
            if (risposta != null) corpo = risposta.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        if (corpo == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, corpo.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(corpo);
            }
        }
        ex.close();
    }

    private String rispondi(String pagina, Map<String, String> q) {
        String io = q.getOrDefault("deviceToken", "");
        List<String> righe = new ArrayList<>();
        Map<String, String> m = messaggio(q.get("objectId"));
        switch (pagina) {
            case "get_all_users_distance_ricerca.php":
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                String ricerca = q.getOrDefault("ricerca", "");
                TreeMap<Double, List<String>> vicini = new TreeMap<>();
                for (String[] u : utenti) {
                    if (u[0].equals(io) || !(ricerca.isEmpty() || u[1].equals(ricerca))) continue;
                    double km = distanza(lat, lon, Double.parseDouble(u[5]), Double.parseDouble(u[6]));
                    vicini.computeIfAbsent(km, k -> new ArrayList<>()).add(json("deviceToken", u[0], "sex", u[1],
                            "cerco", u[2], "city", u[3], "country", u[4], "distance", String.format(Locale.ROOT, "%.1f km", km)));
                }
                vicini.values().forEach(righe::addAll);
                return elenco("users", righe);
            case "get_user.php":
                for (String[] u : utenti) {
                    if (u[0].equals(io)) righe.add(json("deviceToken", u[0], "sex", u[1], "cerco", u[2], "city", u[3], "country", u[4]));
                }
                return elenco("users", righe);
            case "message_create.php":
                Map<String, String> nuovo = new HashMap<>();
                for (String chiave : new String[] {"da", "a", "contatto", "distanza"}) nuovo.put(chiave, q.getOrDefault(chiave, ""));
                for (String chiave : new String[] {"visto", "accetto", "rifiuta", "risposta"}) nuovo.put(chiave, "0");
                nuovo.put("objectId", String.valueOf(messaggi.size() + 1));
                messaggi.add(nuovo);
                return json("success", "1");
            case "control_message.php":
            case "control_risposta.php":
                boolean richieste = pagina.equals("control_message.php");
                for (Map<String, String> x : messaggi) {
                    if (richieste ? x.get("a").equals(io) && x.get("visto").equals("0")
                            : x.get("da").equals(io) && x.get("visto").equals("1") && x.get("risposta").equals("0")) {
                        righe.add(json("objectId", x.get("objectId")));
                    }
                }
                return elenco("Messaggio", righe);
            case "get_message.php":
                if (m != null) righe.add(json("da", m.get("da"), "distanza", m.get("distanza"), "contatto", m.get("contatto")));
                return elenco("Messaggio", righe);
            case "get_risposta.php":
                if (m != null) righe.add(json("a", m.get("a"), "distanza", m.get("distanza"), "Accetto", m.get("accetto"),
                        "Rifiuta", m.get("rifiuta"), "contatto", m.get("contatto")));
                return elenco("Messaggio", righe);
            case "message_update.php":
            case "risposta_update.php":
                if (m == null) return json("success", "0");
                for (String chiave : new String[] {"visto", "accetto", "rifiuta", "distanza", "risposta"}) {
                    if (q.containsKey(chiave)) m.put(chiave, q.get(chiave));
                }
                return json("success", "1");
            default:
                return null;
        }
    }

    private Map<String, String> messaggio(String objectId) {
        for (Map<String, String> m : messaggi) {
            if (m.get("objectId").equals(objectId)) return m;
        }
        return null;
    }

    // km tra due punti sulla sfera terrestre (haversine)
    static double distanza(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String elenco(String chiave, List<String> righe) {
        return righe.isEmpty() ? json("success", "0") : "{\"success\":1,\"" + chiave + "\":[" + String.join(",", righe) + "]}";
    }

    // oggetto JSON da coppie chiave, valore; success resta un numero, il resto è testo
    private static String json(String... coppie) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < coppie.length; i += 2) {
            String valore = coppie[i + 1].replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append(i == 0 ? "" : ",").append('"').append(coppie[i]).append("\":")
                    .append(coppie[i].equals("success") ? valore : "\"" + valore + "\"");
        }
        return sb.append('}').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String coppia : raw.split("&")) {
                String[] kv = coppia.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
