// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

import com.fasterxml.jackson.databind.JsonNode;
import com.nd.smartcan.commons.util.language.Json2Std;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One REST resource. ${name} in the uri is filled from the bound arguments, else the global
 * ones; bound arguments left over go into the query string. A String field is sent as it is,
 * anything else as JSON. An answer of 400 or more, or none, throws ResourceException.
 */
public class ClientResource {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Map<String, Object> GLOBAL_ARGUMENTS = new ConcurrentHashMap<String, Object>();
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    private final String mUri;
    private final Map<String, Object> mArguments = new LinkedHashMap<String, Object>();
    private Object mField;

    public ClientResource(String uri) {
        mUri = uri;
    }

    public static void bindGlobalArgument(String key, Object value) {
        GLOBAL_ARGUMENTS.put(key, value);
    }

    public static void delbindGlobalArgument(String key) {
        GLOBAL_ARGUMENTS.remove(key);
    }

    public void bindArgument(Map<String, Object> arguments) {
        if (arguments != null) {
            mArguments.putAll(arguments);
        }
    }

    public void addField(Object field) {
        mField = field;
    }

    public String get() {
        return send("GET", String.class);
    }

    public <R> R get(Class<R> resultClass) {
        return send("GET", resultClass);
    }

    public <R> R put(Class<R> resultClass) {
        return send("PUT", resultClass);
    }

    public <R> R post(Class<R> resultClass) {
        return send("POST", resultClass);
    }

    public <R> R patch(Class<R> resultClass) {
        return send("PATCH", resultClass);
    }

    public <R> R delete(Class<R> resultClass) {
        return send("DELETE", resultClass);
    }

    /**
     * The uri with its placeholders filled and the leftover arguments in the query.
     */
    public String getUri() {
        Map<String, Object> left = new LinkedHashMap<String, Object>(mArguments);
        Matcher m = PLACEHOLDER.matcher(mUri);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            Object value = left.containsKey(name) ? left.remove(name) : GLOBAL_ARGUMENTS.get(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        m.appendTail(sb);
        String sep = sb.indexOf("?") < 0 ? "?" : "&";
        for (Map.Entry<String, Object> e : left.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
                sep = "&";
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private <R> R send(String method, Class<R> resultClass) {
        String uri = getUri();
        HttpResponse<String> response;
        try {
            HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
            if (mField != null) {
                body = HttpRequest.BodyPublishers.ofString(mField instanceof String ? (String) mField
                        : Json2Std.getObectMapper().writeValueAsString(mField), StandardCharsets.UTF_8);
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(uri)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json").method(method, body).build();
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new ResourceException(new Status(Status.CONNECTOR_ERROR), method + " " + uri + ": " + e, null, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResourceException(new Status(Status.CONNECTOR_ERROR), method + " " + uri + " interrupted", null, e);
        }
        String text = response.body();
        if (response.statusCode() >= 400) {
            throw new ResourceException(new Status(response.statusCode()),
                    method + " " + uri + " answered " + response.statusCode(), errorInfo(text), null);
        }
        if (resultClass == null || resultClass == String.class) {
            return (R) text;
        }
        try {
            return Json2Std.getObectMapper().readValue(text, resultClass);
        } catch (IOException e) {
            throw new ResourceException(new Status(response.statusCode()), "bad answer: " + e.getMessage(), null, e);
        }
    }

    private static ExtraErrorInfo errorInfo(String text) {
        try {
            JsonNode node = Json2Std.getObectMapper().readTree(text);
            if (node != null && node.hasNonNull("message")) {
                return new ExtraErrorInfo(node.get("message").asText());
            }
        } catch (IOException e) {
            LogHandler.d("ClientResource", "error body is not JSON");
        }
        return null;
    }
}
