/*
 * Stand-in for the provider's web API, which is not reachable from here: a small working server
 * that answers the app's calls from the files of its data folder (settings.json, accounts.json,
 * servers/*.ovpn). Run: ApiServer <data folder> [port]; the app's base_url setting names port 8765.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer implements HttpHandler {

    private final File data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public ApiServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (path.equals("getSetting")) {
                JsonObject settings = read("settings.json").getAsJsonObject();
                settings.remove("free_days");
                settings.addProperty("status", true);
                send(exchange, 200, settings);
            } else if (path.equals("getAccount")) {
                send(exchange, 200, getAccount(form(exchange, "phone_im")));
            } else if (path.startsWith("getUser/")) {
                send(exchange, 200, getUser(path.substring("getUser/".length())));
            } else if (path.equals("getServers")) {
                JsonArray list = new JsonArray();
                for (File file : servers()) {
                    JsonObject server = new JsonObject();
                    server.addProperty("name", file.getName().replace(".ovpn", ""));
                    server.addProperty("url", "servers/" + file.getName());
                    list.add(server);
                }
                send(exchange, 200, list);
            } else if (path.equals("servers.zip")) {
                ByteArrayOutputStream archive = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(archive)) {
                    for (File file : servers()) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
                exchange.sendResponseHeaders(200, archive.size());
                exchange.getResponseBody().write(archive.toByteArray());
            } else {
                send(exchange, 404, error("not found: " + path));
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, error(e.toString()));
        }
        exchange.close();
    }

    /** The account of a device, created as a free account on its first request. */
    private JsonObject getAccount(String phoneIm) throws IOException {
        if (phoneIm == null || phoneIm.isEmpty()) {
            return error("شناسه دستگاه ارسال نشده است");
        }
        JsonArray accounts = read("accounts.json").getAsJsonArray();
        JsonObject account = find(accounts, "phone_im", phoneIm);
        if (account == null) {
            int freeDays = read("settings.json").getAsJsonObject().get("free_days").getAsInt();
            account = new JsonObject();
            account.addProperty("phone_im", phoneIm);
            account.addProperty("user", "free" + (1001 + accounts.size()));
            account.addProperty("pass", String.valueOf(10000000 + random.nextInt(90000000)));
            account.addProperty("expire_date", LocalDate.now().plusDays(freeDays).toString());
            accounts.add(account);
            Files.write(new File(data, "accounts.json").toPath(), new Gson().toJson(accounts).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = expiry(account);
        answer.addProperty("pass", account.get("pass").getAsString());
        return answer;
    }

    private JsonObject getUser(String user) throws IOException {
        JsonObject account = find(read("accounts.json").getAsJsonArray(), "user", user);
        return account == null ? error("کاربر " + user + " یافت نشد") : expiry(account);
    }

    /** The user, the expiry date, the days left and whether it has passed. */
    private static JsonObject expiry(JsonObject account) {
        LocalDate expireDate = LocalDate.parse(account.get("expire_date").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("user", account.get("user").getAsString());
        answer.addProperty("expire", LocalDate.now().isAfter(expireDate));
        answer.addProperty("expire_date", expireDate.toString());
        answer.addProperty("expire_date2", String.valueOf(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), expireDate))));
        return answer;
    }

    private static JsonObject find(JsonArray accounts, String key, String value) {
        for (int i = 0; i < accounts.size(); i++) {
            JsonObject account = accounts.get(i).getAsJsonObject();
            if (value.equals(account.get(key).getAsString())) {
                return account;
            }
        }
        return null;
    }

    private File[] servers() {
        File[] files = new File(data, "servers").listFiles((dir, name) -> name.endsWith(".ovpn"));
        Arrays.sort(files);
        return files;
    }

    private JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        JsonArray errors = new JsonArray();
        errors.add(message);
        answer.add("error", errors);
        return answer;
    }

    private JsonElement read(String name) throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8), JsonElement.class);
    }

    private static String form(HttpExchange exchange, String field) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(field)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
