/*
 * Client for terminal records on the central server: add, update, delete, list and fetch by id.
 * Each method builds a fresh HCmdHttp with a relative path, an HTTP method and a Bearer
 * Authorization header from the given token. It then hands the request to requestHttpServer, which
 * prefixes the server address and returns the JSON response.
 */
package com.renvelor.manager.impl.http;

import com.renvelor.entitys.Terminal;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.model.command.HCmdHttp;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class TerminalHttpService extends AbstractHttpService {

    private static TerminalHttpService ourInstance = new TerminalHttpService();

    public static TerminalHttpService getInstance() {
        return ourInstance;
    }

    private TerminalHttpService() {
    }

    public JsonObject add(String token, Terminal terminal) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal/add");
        http.setMethod(HttpMethod.POST.name());
        // JsonObject.mapFrom serializes the terminal's properties through Jackson into the request
        // body.
        http.setRawBody(JsonObject.mapFrom(terminal).encode());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject update(String token, Terminal terminal) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal/update");
        http.setMethod(HttpMethod.PUT.name());
        // Same body as add, sent with PUT to the update path.
        http.setRawBody(JsonObject.mapFrom(terminal).encode());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject delete(String token, String id) {
        HCmdHttp http = new HCmdHttp();
        // The id is appended to the path as given, without URL encoding.
        http.setUrl("/terminal/delete/" + id);
        http.setMethod(HttpMethod.DELETE.name());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject list(String token,String key) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal/get/list");
        http.setMethod(HttpMethod.GET.name());

        Map<String, String> query = new HashMap<>(1);
        // The host key is sent as the query parameter host.key.
        query.put("host.key",key);
        http.setQuery(query);

        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject get(String token, String id) {
        HCmdHttp http = new HCmdHttp();
        // The id goes into the path unencoded, as in delete.
        http.setUrl("/terminal/get/" + id);
        http.setMethod(HttpMethod.GET.name());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

}
