/*
 * STAND-IN for the company's server, which cannot be had here: a small working replacement on
 * com.sun.net.httpserver, for tests, the start command and a person (default port 18080, the
 * default of AppConfig.URL_SERVER). It is a test source of the build and never ships in the app.
 * It loads the office's records from stubs/server/data.json, keeps every change in memory, and
 * answers the endpoints the app posts to; each area of them is a class of its own beside this one.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StubServer {

    /** One call: the raw body and its type. */
    public static final class Call {
        public final String contentType;
        public final byte[] body;
        /** The body as JSON, or an empty object when it is not JSON (a multipart call). */
        public final JSONObject json;

        Call(String contentType, byte[] body) {
            this.contentType = contentType == null ? "" : contentType;
            this.body = body;
            JSONObject parsed;
            try {
                parsed = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                parsed = new JSONObject();
            }
            this.json = parsed;
        }
    }

    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** The office's records, as loaded from the data file and changed by the calls since. */
    public final JSONObject data;
    /** DeviceIds handed out by the login, each to the EmpId it belongs to. */
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;

    private StubServer(int port, JSONObject data) throws IOException {
        this.data = data;
        LoginApi.register(this);
        DocumentsApi.register(this);
        AllotmentApi.register(this);
        ExpenseApi.register(this);
        TrainingChatApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the given port (0 picks a free one) with the records of the data file. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, loadData());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The URL the app's AppConfig.URL_SERVER is to hold for this server. */
    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    static JSONObject loadData() throws IOException {
        File file = new File(System.getProperty("stub.data", "stubs/server/data.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body = readAll(exchange.getRequestBody());
        JSONObject reply;
        int status = 200;
        Handler handler = routes.get(path);
        try {
            if (handler == null) {
                status = 404;
                reply = result("Y", "N", "No such endpoint: " + path);
            } else {
                synchronized (this) {
                    reply = handler.handle(new Call(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = result("Y", "N", String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    // ---- what every area uses ----

    /** A reply holding only CommonEntity. */
    public static JSONObject result(String authorised, String status, String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("CommonEntity", new JSONObject()
                    .put("IsAuthourized", authorised)
                    .put("TransactionStatus", status)
                    .put("Message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    public static JSONObject ok(String message) {
        return result("Y", "Y", message);
    }

    public static JSONObject failed(String message) {
        return result("Y", "N", message);
    }

    /** The reply to a call whose EmpId and DeviceId do not belong together. */
    public static JSONObject signedOut() {
        return result("N", "N", "Your session has expired. Please login again.");
    }

    /** Hands out a new DeviceId for the crew member; called by the login. */
    public String signIn(String empId) {
        String deviceId = UUID.randomUUID().toString();
        devices.put(deviceId, empId);
        return deviceId;
    }

    /** True when the pair was handed out by the login. */
    public boolean authorised(String empId, String deviceId) {
        return empId != null && empId.equals(devices.get(deviceId));
    }

    /** Reads EmpId and DeviceId from the body's top level or, failing that, from ControlEntity[0]. */
    public boolean authorised(JSONObject body) {
        JSONObject holder = body;
        if (!body.has("EmpId")) {
            JSONArray control = body.optJSONArray("ControlEntity");
            if (control != null && control.length() > 0) holder = control.optJSONObject(0);
        }
        return holder != null && authorised(holder.optString("EmpId", null), holder.optString("DeviceId", null));
    }

    /**
     * The files FileManager/DownloadDocuments hands out for one record: data key "Files", by page
     * name ("DOWNLOADS", "PAYSLIP", "DOCUMENTS", "EXPENSE") and record id, each file an object
     * {"FileName", "Content" (base64)}. The list is made when missing, so callers may add to it.
     */
    public JSONArray files(String pageName, String id) {
        try {
            JSONObject all = data.optJSONObject("Files");
            if (all == null) data.put("Files", all = new JSONObject());
            JSONObject page = all.optJSONObject(pageName);
            if (page == null) all.put(pageName, page = new JSONObject());
            JSONArray list = page.optJSONArray(id);
            if (list == null) page.put(id, list = new JSONArray());
            return list;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page the body asks for: Offset is the page number, Rows its size; none given, all rows. */
    public static JSONArray page(JSONArray rows, JSONObject body) {
        int size = body.optInt("Rows", 0);
        if (size <= 0) return rows;
        int from = body.optInt("Offset", 0) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < rows.length() && i < from + size; i++) page.put(rows.opt(i));
        return page;
    }

    /** Starts a server for a person, on the port given (default 18080), until the process is stopped. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Stub server on " + server.url());
    }
}
