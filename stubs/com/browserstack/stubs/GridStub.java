/*
 * Runs a loopback HTTP server that answers WebDriver session requests and records, per session,
 * what browserstack_executor scripts set. It stores the body of every other request as a JSON
 * event, and tests read the sessions map and events list directly.
 */
package com.browserstack.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the two servers this library reports to and that can't be had here: the remote
 * browser grid, a W3C WebDriver hub that takes "browserstack_executor: {json}" scripts, and the
 * observability collector, which takes run events over HTTP (any POST outside /session). It serves
 * localhost only, prints a line for each command or event it takes and keeps them for a test to
 * read. Alone: java -cp json.jar stubs/com/browserstack/stubs/GridStub.java PORT
 */
public class GridStub {
    /** What a grid session was told. */
    public static class Session {
        public String name;
        public String status;
        public String reason;
        public boolean ended;
        public final List<String> annotations = new CopyOnWriteArrayList<>();
        public final List<String> scripts = new CopyOnWriteArrayList<>();
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public GridStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject value = null;
        String line;
        if (path.length == 2 && path[1].equals("session")) {
            String id = UUID.randomUUID().toString();
            sessions.put(id, new Session());
            JSONObject capabilities = new JSONObject(body).getJSONObject("capabilities").optJSONObject("alwaysMatch", new JSONObject());
            value = new JSONObject().put("sessionId", id).put("capabilities", capabilities);
            line = "[grid] new session " + id;
        } else if (path.length == 3 && path[1].equals("session")) {
            // An unknown session id is not checked here, whereas a W3C WebDriver server answers it
            // with an invalid session id error.
            sessions.get(path[2]).ended = true;
            line = "[grid] session " + path[2] + " ended";
        } else if (path.length > 3 && path[1].equals("session")) {
            // Every longer session path is taken as a script call with a script field, unlike a
            // WebDriver server, which has many other commands under a session.
            line = execute(sessions.get(path[2]), new JSONObject(body).getString("script"));
        } else {
            JSONObject event = new JSONObject(body);
            events.add(event);
            line = "[collector] " + describe(event);
        }
        byte[] answer = new JSONObject().put("value", value == null ? JSONObject.NULL : value).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        // Printed after answering: the caller may hold System.out's lock while it waits.
        System.out.println(line);
    }

    private static String execute(Session session, String script) {
        String prefix = "browserstack_executor:";
        if (!script.startsWith(prefix)) {
            session.scripts.add(script);
            return "[grid] script " + script;
        }
        JSONObject command = new JSONObject(script.substring(prefix.length()));
        JSONObject arguments = command.getJSONObject("arguments");
        switch (command.getString("action")) {
            case "setSessionName":
                session.name = arguments.getString("name");
                break;
            case "setSessionStatus":
                session.status = arguments.getString("status");
                session.reason = arguments.getString("reason");
                break;
            case "annotate":
                session.annotations.add(arguments.getString("level") + ": " + arguments.getString("data"));
                break;
            default:
                break;
        }
        return "[grid] " + command.getString("action") + " " + arguments;
    }

    private static String describe(JSONObject event) {
        String type = event.getString("event_type");
        if (type.equals("LogCreated")) {
            JSONObject log = event.getJSONObject("log");
            return type + " " + log.getString("level") + " for " + log.optString("hook_run_uuid", log.optString("test_run_uuid"))
                    + ": " + log.getString("message");
        }
        JSONObject run = event.has("hook_run") ? event.getJSONObject("hook_run") : event.getJSONObject("test_run");
        List<String> links = new ArrayList<>();
        links.add("uuid=" + run.getString("uuid"));
        for (String link : new String[] {"hook_type", "test_run_id", "hooks", "failure_message"}) {
            if (run.has(link)) {
                links.add(link + "=" + run.get(link));
            }
        }
        return type + " " + run.getString("name") + " " + run.optString("result", "") + " " + links;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("[grid] listening on " + new GridStub(Integer.parseInt(args[0])).url());
    }
}
