// 替身服务器（stub）：代替应用的后端（127.0.0.1:8080，也代替短信网关，验证码打印在控制台）
// 和对话模型服务器（127.0.0.1:18341）。只用JDK，启动：java stubs/StubServer.java
// 用户只存在内存里，启动时从stubs/users.properties读入；公告来自stubs/notices.properties。
// 对话的回答不是语言模型给的，只是把问题分几段说回去。

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * main loads both property files before it creates either server, so a missing file stops start-up
 * with nothing listening. Each route reads the request body with the FIELD pattern into a flat
 * string map, taking every "name": value pair wherever it occurs, so no JSON parser is involved
 * and the HTTP method is not checked. answer sends the same number as the HTTP status and as the
 * code field. The HMAC key is drawn anew at each start, so a smshash issued before a restart fails
 * checkCode. /chatModel streams the reply as server-sent events of up to six characters each, 150
 * ms apart, and ends with [DONE].
 */
public class StubServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    private static final long CODE_VALID_MS = 5 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] key = new byte[32];
    private static final Properties users = new Properties();
    private static final Properties notices = new Properties();

    interface Handler {
        void handle(HttpExchange exchange, Map<String, String> request) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        random.nextBytes(key);
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"));
        try (Reader reader = Files.newBufferedReader(dir.resolve("users.properties"))) {
            users.load(reader);
        }
        try (Reader reader = Files.newBufferedReader(dir.resolve("notices.properties"))) {
            notices.load(reader);
        }

        HttpServer backend = server(8080);
        route(backend, "/notice", (ex, req) -> {
            String text = notices.getProperty(req.getOrDefault("id", ""));
            answer(ex, text == null ? 404 : 200, text == null ? "公告不存在" : text, "");
        });
        route(backend, "/login", (ex, req) -> {
            boolean ok = req.containsKey("password") && req.get("password").equals(users.get(req.get("phonenumber")));
            answer(ex, ok ? 200 : 401, ok ? "登录成功" : "手机号或密码错误", "");
        });
        route(backend, "/sendSms", (ex, req) -> {
            String phone = req.getOrDefault("phonenumber", "");
            if (phone.isEmpty()) {
                answer(ex, 400, "缺少手机号", "");
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            String tamp = String.valueOf(System.currentTimeMillis());
            System.out.println("SMS " + phone + ": " + code);
            answer(ex, 200, "验证码已发送", ",\"tamp\":" + tamp + ",\"smshash\":\"" + hash(phone, code, tamp) + "\"");
        });
        route(backend, "/registerXm", (ex, req) -> {
            String error = checkCode(req);
            if (error == null && users.putIfAbsent(req.get("phonenumber"), req.get("password")) != null) {
                answer(ex, 409, "该手机号已注册", "");
            } else {
                answer(ex, error == null ? 200 : 400, error == null ? "注册成功" : error, "");
            }
        });
        route(backend, "/forgetPwd", (ex, req) -> {
            String error = checkCode(req);
            if (error == null && users.replace(req.get("phonenumber"), req.get("password")) == null) {
                answer(ex, 404, "该手机号未注册", "");
            } else {
                answer(ex, error == null ? 200 : 400, error == null ? "密码重置成功" : error, "");
            }
        });

        HttpServer chat = server(18341);
        route(chat, "/chatModel", (ex, req) -> {
            String query = req.getOrDefault("query", "").trim();
            if (query.isEmpty()) {
                answer(ex, 400, "问题不能为空", "");
                return;
            }
            String reply = "您问的是：“" + query + "”。这里是替身服务器，没有真正的模型，只能把问题说回给您。";
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < reply.length(); i += 6) {
                    String part = reply.substring(i, Math.min(reply.length(), i + 6));
                    send(out, "{\"text\": \"" + escape(part) + "\"}");
                    Thread.sleep(150);
                }
                send(out, "[DONE]");
            }
        });
        backend.start();
        chat.start();
        System.out.println("后端 http://127.0.0.1:8080，对话模型 http://127.0.0.1:18341/chatModel");
    }

    private static HttpServer server(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    private static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, ex -> {
            try (ex) {
                Map<String, String> request = new HashMap<>();
                Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    request.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
                }
                handler.handle(ex, request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 验证码的校验值由手机号、验证码和时间戳算出，服务器不必记住发出的验证码
    private static String hash(String phone, String code, String tamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal((phone + ":" + code + ":" + tamp).getBytes(StandardCharsets.UTF_8)));
    }

    private static String checkCode(Map<String, String> req) throws Exception {
        for (String field : new String[] {"phonenumber", "password", "smscode", "tamp", "smshash"}) {
            if (req.getOrDefault(field, "").isEmpty()) {
                return "缺少" + field;
            }
        }
        if (!hash(req.get("phonenumber"), req.get("smscode"), req.get("tamp")).equals(req.get("smshash"))) {
            return "验证码错误";
        }
        long age = System.currentTimeMillis() - Long.parseLong(req.get("tamp"));
        return age < 0 || age > CODE_VALID_MS ? "验证码已过期" : null;
    }

    private static void answer(HttpExchange ex, int code, String msg, String extra) throws IOException {
        byte[] body = ("{\"code\":" + code + ",\"msg\":\"" + escape(msg) + "\"" + extra + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // 每个事件单独flush，客户端逐段收到
    private static void send(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'u' && i + 4 < s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
            }
        }
        return b.toString();
    }
}
