// Stand-in for the app's REST back end, which can't be had: see README.
package com.nd.smartcan.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small REST server on 127.0.0.1. Files under the folder given are served as they are; any
 * other first path segment names an in-memory collection of JSON objects: GET /c lists it as
 * {"items":[...],"count":n} (honouring offset and limit), POST /c adds an object (giving it an
 * "id" when it has none), and GET, PUT (replace), PATCH (merge) and DELETE /c/{id} act on one
 * object. An unknown id gives 404 with {"code":..,"message":..}.
 */
public final class RestStubServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mFiles;
    private final Map<String, Map<String, Map<String, Object>>> mCollections =
            new HashMap<String, Map<String, Map<String, Object>>>();
    private int mNextId = 1;

    private RestStubServer(int port, File files) throws IOException {
        mFiles = files;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * @param port  0 for a free one
     * @param files the folder whose files are served, or null
     */
    public static RestStubServer start(int port, File files) throws IOException {
        return new RestStubServer(port, files);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * http://127.0.0.1:port followed by path
     */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdown();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File file = mFiles == null ? null : new File(mFiles, path);
            if (file != null && file.isFile() && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            synchronized (mCollections) {
                if (parts.length == 1) {
                    handleCollection(ex, parts[0]);
                } else if (parts.length == 2) {
                    handleItem(ex, parts[0], parts[1]);
                } else {
                    error(ex, 404, "no such path: " + path);
                }
            }
        } catch (IOException | RuntimeException e) {
            error(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private void handleCollection(HttpExchange ex, String name) throws IOException {
        Map<String, Map<String, Object>> items = collection(name);
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, Object> item = body(ex);
            if (item.get("id") == null) {
                item.put("id", String.valueOf(mNextId++));
            }
            items.put(String.valueOf(item.get("id")), item);
            json(ex, 201, item);
        } else if ("GET".equals(ex.getRequestMethod())) {
            Map<String, String> query = query(ex);
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(items.values());
            int offset = Math.min(all.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
            int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(all.size())));
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("items", all.subList(offset, Math.min(all.size(), offset + limit)));
            answer.put("count", all.size());
            json(ex, 200, answer);
        } else {
            error(ex, 405, ex.getRequestMethod() + " is not allowed on a collection");
        }
    }

    private void handleItem(HttpExchange ex, String name, String id) throws IOException {
        Map<String, Map<String, Object>> items = collection(name);
        Map<String, Object> item = items.get(id);
        if (item == null) {
            error(ex, 404, name + " " + id + " not found");
            return;
        }
        switch (ex.getRequestMethod()) {
            case "PUT":
                item = body(ex);
                item.put("id", id);
                items.put(id, item);
                break;
            case "PATCH":
                item.putAll(body(ex));
                item.put("id", id);
                break;
            case "DELETE":
                items.remove(id);
                break;
            default:
                break;
        }
        json(ex, 200, item);
    }

    private Map<String, Map<String, Object>> collection(String name) {
        Map<String, Map<String, Object>> items = mCollections.get(name);
        if (items == null) {
            items = new LinkedHashMap<String, Map<String, Object>>();
            mCollections.put(name, items);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        return MAPPER.readValue(ex.getRequestBody(), LinkedHashMap.class);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", status == 404 ? "NOT_FOUND" : "BAD_REQUEST");
        answer.put("message", message);
        json(ex, status, answer);
    }

    private static void json(HttpExchange ex, int status, Object answer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, MAPPER.writeValueAsBytes(answer));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
