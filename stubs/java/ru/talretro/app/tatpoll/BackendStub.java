// Stand-in for the app's backend, which can't be had here: a small server for the tests.
// It answers https://survey.example and https://survey-api.example on 127.0.0.1:443
// from the users and surveys in stubs/backend.json, and keeps sessions, profiles and survey
// results in memory. stubs/hosts points both names at this machine.
package ru.talretro.app.tatpoll;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.OpenSSLProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStub {
    interface Route {
        // Returns the reply, or null to refuse with 401.
        Object answer(HttpExchange ex, String login, String body) throws Exception;
    }

    private static BackendStub running;
    final JSONObject data;
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> results = new ConcurrentHashMap<>();

    public static synchronized BackendStub start() throws Exception {
        if (running == null) {
            running = new BackendStub();
        }
        return running;
    }

    private BackendStub() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int k = 0; k < users.length(); k++) {
            profiles.put(users.getJSONObject(k).getString("login"), users.getJSONObject(k).getJSONObject("profile"));
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        route(https, "/api/login", true, this::login);
        route(https, "/api/userinfo", false, (ex, login, body) -> ex.getRequestMethod().equals("POST")
                ? put(profiles, login, new JSONObject(body)) : profiles.get(login));
        route(https, "/api/survey", false, (ex, login, body) -> data.getJSONArray("surveys"));
        route(https, "/api/survey/commit", false, (ex, login, body) -> {
            JSONObject result = put(results, login, new JSONObject(body));
            return new JSONObject().put("id", result.get("id")).put("answered", result.getJSONArray("questionBlocks").length());
        });
        https.start();
    }

    private Object login(HttpExchange ex, String none, String body) throws Exception {
        JSONObject asked = new JSONObject(body);
        JSONArray users = data.getJSONArray("users");
        for (int k = 0; k < users.length(); k++) {
            JSONObject user = users.getJSONObject(k);
            if (user.getString("login").equals(asked.optString("login"))
                    && user.getString("password").equals(asked.optString("password"))) {
                String cookie = "session=" + UUID.randomUUID();
                sessions.put(cookie, user.getString("login"));
                ex.getResponseHeaders().add("Set-Cookie", cookie);
                return new JSONObject().put("supervisor", user.getBoolean("supervisor"));
            }
        }
        return null;
    }

    private static JSONObject put(Map<String, JSONObject> store, String login, JSONObject value) {
        store.put(login, value);
        return value;
    }

    // Serves path with route; a route that is not open needs the Cookie of a known session.
    private void route(HttpServer server, String path, boolean open, Route route) {
        server.createContext(path, ex -> {
            String login = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            byte[] out = new byte[0];
            int status = 401;
            try (InputStream in = ex.getRequestBody()) {
                Object reply = open || login != null
                        ? route.answer(ex, login, new String(in.readAllBytes(), StandardCharsets.UTF_8)) : null;
                if (reply != null) {
                    out = reply.toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
            } catch (Exception e) {
                status = 400;
            }
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
    }

    // Robolectric puts Conscrypt first among the providers, and the JDK's own TLS server then
    // fails its handshakes in this JVM, so the server takes Conscrypt's. The key is the one that
    // the build makes and the test JVM trusts.
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", new OpenSSLProvider());
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
