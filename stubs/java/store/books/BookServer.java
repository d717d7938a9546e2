package store.books;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Stand-in for the book server, which can't be had here. It serves the books in a folder of CSV
 * files (the importer's format) on loopback: GET booklist gives the catalog built from each file's
 * "b" row (field 7, if set, is the app version the book needs), and getBook/ID the file itself,
 * only to a session whose posted "t" is the next number of the Random seeded with its "client"
 * cookie. Any other request for a book is redirected to session, which opens a new session.
 */
public class BookServer {
    private final File folder;
    private final Map<String, Random> sessions = new ConcurrentHashMap<String, Random>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public BookServer(File folder) {
        this.folder = folder;
    }

    /** Starts on the given port of 127.0.0.1 (0 for any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/booklist", exchange -> {
            openSession(exchange);
            send(exchange, 200, catalog().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/session", exchange -> {
            openSession(exchange);
            send(exchange, 200, "session".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/getBook/", this::getBook);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void openSession(HttpExchange exchange) {
        String id = Long.toHexString(random.nextLong());
        long seed = random.nextLong();
        sessions.put(id, new Random(seed));
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "client=" + seed + "; Path=/");
    }

    private void getBook(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/getBook/".length());
        File book = new File(folder, id + ".csv");
        if (!book.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String sessionId = cookie(exchange, "JSESSIONID");
        Random session = sessionId == null ? null : sessions.get(sessionId);
        String t = formValue(exchange.getRequestBody(), "t");
        if (session == null || t == null || !t.equals(String.valueOf(session.nextInt()))) {
            exchange.getResponseHeaders().add("Location", "/session");
            send(exchange, 302, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(book.toPath()));
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String formValue(InputStream body, String name) throws IOException {
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String part : form.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return URLDecoder.decode(pair[1], "UTF-8");
            }
        }
        return null;
    }

    private String catalog() throws IOException {
        JSONArray books = new JSONArray();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".csv"));
        try {
            for (File file : files) {
                CSVReader reader = new CSVReader(new StringReader(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), ',', '"', 1);
                for (String[] row; (row = reader.readNext()) != null; ) {
                    if (row.length == 18 && row[0].equals("b")) {
                        String id = file.getName().replace(".csv", "");
                        books.put(new JSONObject().put("id", id).put("title", row[2]).put("country", row[3])
                                .put("lang", row[4]).put("icon", "null").put("version", Integer.parseInt(row[5]))
                                .put("desc", row[6]).put("songFile", id + ".csv").put("prayerFile", "")
                                .put("minAppVer", row[7].isEmpty() ? 1 : Integer.parseInt(row[7])));
                    }
                }
                reader.close();
            }
            return new JSONObject().put("books", books).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
