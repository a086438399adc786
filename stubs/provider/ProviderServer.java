// Stand-in for the VPN provider's server (https://my.vpnprovider.example), which cannot be had here.
// It serves what the app asks for from the data files beside it: the server list (servers.json),
// android.xml, the config zip built from configs/, the ticket API and the caller's address.
// Run from the project folder, as root for port 443: java stubs/provider/ProviderServer.java [record file]
// Tickets are appended to the record file (target/tickets.txt by default). It stops when its
// standard input closes. See README.md.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {
    static final Path DATA = Path.of("stubs", "provider");
    static final char[] PASSWORD = "provider".toCharArray();
    static Path record;

    public static void main(String[] args) throws Exception {
        record = Path.of(args.length > 0 ? args[0] : "target/tickets.txt");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(DATA.resolve("provider.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/index.php", ProviderServer::index);
        server.createContext("/vpn-configs/android.xml", ex -> send(ex, Files.readAllBytes(DATA.resolve("android.xml"))));
        server.createContext("/vpn-configs/android.zip", ex -> send(ex, configZip()));
        server.createContext("/openticketAPI.php", ProviderServer::openTicket);
        server.start();
        System.out.println("provider stand-in listening on https://127.0.0.1:443");

        while (System.in.read() != -1) {
        }
        server.stop(0);
    }

    static void index(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        if (query.equals("action=serverapi")) {
            send(ex, Files.readAllBytes(DATA.resolve("servers.json")));
        } else if (query.equals("action=myip")) {
            send(ex, ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    /** Each config as a STORED entry, so its local header carries the sizes that the app reads. */
    static byte[] configZip() throws IOException {
        TreeSet<Path> files = new TreeSet<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(DATA.resolve("configs"), "*.ovpn")) {
            dir.forEach(files::add);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                byte[] data = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(file.getFileName().toString());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void openTicket(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> ticket;
        try {
            ticket = parseObject(body);
        } catch (RuntimeException e) {
            ticket = Map.of();
        }
        boolean ok = "POST".equals(ex.getRequestMethod()) && "openticket".equals(ticket.get("command"))
                && !ticket.getOrDefault("username", "").isEmpty()
                && !ticket.getOrDefault("subject", "").isEmpty()
                && !ticket.getOrDefault("message", "").isEmpty();
        if (ok) {
            if (record.getParent() != null) Files.createDirectories(record.getParent());
            Files.writeString(record, body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, ("{\"result\":\"" + (ok ? "success" : "error") + "\"}").getBytes(StandardCharsets.US_ASCII));
    }

    /** Reads one flat JSON object; every value is kept as its text. */
    static Map<String, String> parseObject(String json) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (json.charAt(pos[0]) == '}') return map;
        while (true) {
            String key = string(json, pos);
            expect(json, pos, ':');
            String value;
            if (json.charAt(pos[0]) == '"') {
                value = string(json, pos);
            } else {
                int end = pos[0];
                while (",} \t\r\n".indexOf(json.charAt(end)) < 0) end++;
                value = json.substring(pos[0], end);
                pos[0] = skip(json, end);
            }
            map.put(key, value);
            if (json.charAt(pos[0]) == '}') return map;
            expect(json, pos, ',');
        }
    }

    static String string(String json, int[] pos) {
        expect(json, pos, '"');
        StringBuilder out = new StringBuilder();
        int i = pos[0];
        for (char c = json.charAt(i++); c != '"'; c = json.charAt(i++)) {
            if (c == '\\') {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(json.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        pos[0] = skip(json, i);
        return out.toString();
    }

    static void expect(String json, int[] pos, char c) {
        if (json.charAt(pos[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
        pos[0] = skip(json, pos[0] + 1);
    }

    static int skip(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }

    static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
