/*
 * Stand-in for the book server, which can't be had here: a small working replacement on 127.0.0.1.
 * It holds the books it is given when it starts (book id, the book's key of 16 characters, a folder
 * of page images named N.jpg) and answers the app's two requests:
 *   POST /API/v1/getdetail.php, form fields pass and book_id: the book's key and base path;
 *   GET /books/{id}/Encrypted/{N}.jpg: page N encrypted with the book's key (javax.crypto "AES",
 *   the key's characters as its bytes), 404 when the book has no such page.
 * Run: java stubs/bookserver/BookServer.java PORT BOOK_ID KEY FOLDER [BOOK_ID KEY FOLDER ...]
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BookServer {
    private final HttpServer server;
    /** Book id to {key, folder}. */
    private final Map<String, String[]> books = new HashMap<>();

    /** args: BOOK_ID KEY FOLDER, repeated. Port 0 picks a free one. */
    public BookServer(int port, String... args) throws IOException {
        for (int i = 0; i + 2 < args.length; i += 3) {
            books.put(args[i], new String[]{args[i + 1], args[i + 2]});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/API/v1/getdetail.php", this::detail);
        server.createContext("/books/", this::page);
        server.start();
    }

    /** The server's address, ending with "/". */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void detail(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        String id = form.get("book_id");
        String[] book = books.get(id);
        String answer;
        if (form.getOrDefault("pass", "").isEmpty()) {
            answer = "{\"status\":\"false\",\"data\":\"pass is required\"}";
        } else if (book == null) {
            answer = "{\"status\":\"false\",\"data\":\"no book with id " + id + "\"}";
        } else {
            answer = "{\"status\":\"true\",\"data\":[{\"pass\":\"" + book[0] + "\",\"basepath\":\""
                    + address() + "books/" + id + "/\"}]}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange exchange) throws IOException {
        // /books/{id}/Encrypted/{N}.jpg
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String[] book = parts.length == 5 && parts[3].equals("Encrypted") ? books.get(parts[2]) : null;
        File file = book == null ? null : new File(book[1], parts[4]);
        if (file == null || !parts[4].matches("\\d+\\.jpg") || !file.isFile()) {
            send(exchange, 404, "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(book[0].getBytes(StandardCharsets.UTF_8), "AES"));
            send(exchange, 200, cipher.doFinal(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        System.out.println("Book server at " + new BookServer(Integer.parseInt(args[0]), rest).address());
    }
}
