/*
 * Stand-in for the update server (outside code): serves a client folder over HTTPS on this machine
 * only, with a self-signed certificate that keytool makes at each start.
 *   GET /client/version      the folder's "version" file, then its "description" file
 *   GET /client/files        "size sha256-hex chmod name" a line, for every other file below the folder
 *   GET /client/files/NAME   the file's content
 * Checksums and permissions are read from the files at each request.
 * Run: java stubs/UpdateServer.java FOLDER [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final List<String> NOT_SERVED = List.of("version", "description");

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        File keyStore = File.createTempFile("update-server", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        keyStore.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                serve(folder, exchange);
            } catch (IOException | RuntimeException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Update server serving " + folder + " at https://localhost:" + port);
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int client = path.indexOf("/client/");
        String request = client < 0 ? "" : path.substring(client + "/client/".length());
        if (request.equals("version")) {
            String version = Files.readString(folder.resolve("version")).trim();
            Path description = folder.resolve("description");
            String text = Files.exists(description) ? version + "\n" + Files.readString(description) : version;
            send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
        } else if (request.equals("files")) {
            StringBuilder list = new StringBuilder();
            for (Path file : files(folder)) {
                list.append(Files.size(file)).append(' ').append(sha256(file)).append(' ').append(chmod(file))
                        .append(' ').append(folder.relativize(file).toString().replace(File.separatorChar, '/')).append('\n');
            }
            send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
        } else if (request.startsWith("files/")) {
            Path file = folder.resolve(request.substring("files/".length())).normalize();
            if (!file.startsWith(folder) || !files(folder).contains(file)) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).filter(file -> !NOT_SERVED.contains(folder.relativize(file).toString()))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Octal permissions such as 755. */
    private static String chmod(Path file) throws IOException {
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
        int mode = 0;
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            mode = mode << 1 | (permissions.contains(permission) ? 1 : 0);
        }
        return Integer.toOctalString(mode);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
