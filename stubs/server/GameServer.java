package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for the game's server, not the real one. It runs on the JDK's own HTTP server
 * on 127.0.0.1 and serves, from a data folder:
 *   GET questions/        data/questions.json, the question list
 *   GET ad/               data/ad.json, the ad settings
 *   GET media/NAME        data/media/NAME, videos, thumbnails and the banner image
 *   POST favorite/ID, unverified/ID, delete/ID   the three reports, printed with their id
 * Anything else, and a missing file, is a 404.
 * Start: java stubs/server/GameServer.java [port] [data folder]
 */
public class GameServer {

    private final HttpServer server;
    /** Each report received, as "favorite 306", in order of arrival. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public GameServer(int port, final File data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            String name = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "questions":
                    sendFile(exchange, new File(data, "questions.json"));
                    break;
                case "ad":
                    sendFile(exchange, new File(data, "ad.json"));
                    break;
                case "media":
                    sendFile(exchange, new File(new File(data, "media"), name));
                    break;
                case "favorite":
                case "unverified":
                case "delete":
                    String report = parts[0] + " " + name;
                    System.out.println("report: " + report);
                    reports.add(report);
                    send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new GameServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Game server stand-in on http://127.0.0.1:" + port + "/");
    }
}
