// A stand-in for the messenger server: it keeps what is posted in memory. Run from the project's root:
// java stubs/MessengerServer.java [port], 8089 by default.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class MessengerServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> posted = new HashMap<>();
        File[] gifs = new File("stubs/gifs").listFiles();
        for (File gif : gifs) posted.put("/files/" + gif.getName(), Files.readString(gif.toPath(), ISO_8859_1));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1), out;
            boolean file = path.startsWith("/files/");
            if (exchange.getRequestMethod().equals("POST")) posted.merge(path, body, (parts, part) -> file ? part : parts + "," + part);
            out = file ? posted.get(path) : "[" + posted.getOrDefault(path, "") + "]";
            if (path.equals("/gifs")) {
                StringJoiner found = new StringJoiner(",", "[", "]");
                for (File gif : gifs) {
                    // A GIF's width and height follow its six-byte signature, low byte first
                    String name = gif.getName(), b = posted.get("/files/" + name);
                    if (name.contains(exchange.getRequestURI().getQuery().substring(2))) found.add(String.format(
                        "{\"url\": \"http://%s/files/%s\", \"width\": %d, \"height\": %d, \"attribution\": \"%2$s\"}",
                        exchange.getRequestHeaders().getFirst("Host"), name, b.charAt(6) | b.charAt(7) << 8, b.charAt(8) | b.charAt(9) << 8));
                }
                out = found.toString();
            }
            exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length());
            exchange.getResponseBody().write(out == null ? new byte[0] : out.getBytes(ISO_8859_1));
            exchange.close();
        });
        server.start();
    }
}
