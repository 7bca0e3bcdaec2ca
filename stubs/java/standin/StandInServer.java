package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's account and billing server, which is a host that is not part of this
 * project: a JDK HTTP server on 127.0.0.1 that keeps everything in memory and computes each answer
 * from the request. Tests and the example start and stop it. Errors answer with HTTP 400 and
 * {"error":{"code":int,"type":String}}.
 */
public class StandInServer {

    /** What one request path answers: JSON, or the bytes of a file (byte[]). */
    public interface Route {
        Object answer(Call call) throws ApiError;
    }

    /** An answer with an error code, as the server sends it. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String type) {
            super(type);
            this.code = code;
        }
    }

    /** One request: its method, parameters (query, form or JSON body) and headers. */
    public static class Call {
        public final String method;
        public final JSONObject params;
        public final HttpExchange exchange;

        Call(HttpExchange exchange, JSONObject params) {
            this.method = exchange.getRequestMethod();
            this.params = params;
            this.exchange = exchange;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String require(String name) throws ApiError {
            String value = params.optString(name, "");
            if (value.isEmpty()) {
                throw new ApiError(-102, "MISSING_PARAMETER_" + name);
            }
            return value;
        }
    }

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    final String clientSecret;
    /** The game's encryption key: the same for its client secret every time the server runs. */
    final String gKey;

    private StandInServer(int port, String clientSecret) throws IOException {
        this.clientSecret = clientSecret;
        this.gKey = hex(sha256("key:" + clientSecret)).substring(0, 16);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/key/info", new Route() {
            @Override
            public Object answer(Call call) throws ApiError {
                checkClientSecret(call.params.optString("client_secret"));
                return new JSONObject(map("key", gKey, "encrypt_type", TRANSFORMATION));
            }
        });
        AccountRoutes.register(this);
        BillingRoutes.register(this);
        PushRoutes.register(this);
        TwitterRoutes.register(this);
    }

    /** Starts a server that serves the game with this client secret on 127.0.0.1:port. */
    public static StandInServer start(int port, String clientSecret) throws IOException {
        StandInServer standIn = new StandInServer(port, clientSecret);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                Object answer = null;
                try {
                    answer = route.answer(new Call(exchange, readParams(exchange)));
                    body = answer == null ? "{}" : answer.toString();
                } catch (ApiError e) {
                    status = 400;
                    body = "{\"error\":{\"code\":" + e.code + ",\"type\":" + JSONObject.quote(e.getMessage()) + "}}";
                } catch (Exception e) {
                    status = 500;
                    body = "{\"error\":{\"code\":-500,\"type\":" + JSONObject.quote(e.toString()) + "}}";
                }
                byte[] bytes = answer instanceof byte[] ? (byte[]) answer : body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    void checkClientSecret(String secret) throws ApiError {
        if (!clientSecret.equals(secret)) {
            throw new ApiError(-101, "INVALID_CLIENT_SECRET");
        }
    }

    String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Encrypts as the server does for values the client decrypts with its client secret. */
    public String encrypt(String plainText, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8")));
    }

    /** Decrypts what the client encrypted with the handed-out key. */
    public String decrypt(String cipherText, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText)), "UTF-8");
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] hash = sha256(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }

    private static JSONObject readParams(HttpExchange exchange) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        addForm(params, exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        } else {
            addForm(params, body);
        }
        return params;
    }

    private static void addForm(JSONObject params, String form) throws UnsupportedEncodingException, JSONException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
