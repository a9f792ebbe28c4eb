/*
 * Client for terminal user records on the central server. It offers token-authenticated add,
 * update, delete, list and get calls. It also has the password pull pair used by
 * LwamsDataServiceImpl: pullUserPassword fetches passwords for a host key, and
 * pullUserPasswordSuccess reports which ids were stored. Neither call in the pull pair sends an
 * Authorization header.
 */
package com.renvelor.manager.impl.http;

import com.renvelor.entitys.TerminalUser;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.model.command.HCmdHttp;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalUserHttpService extends AbstractHttpService {

    private static TerminalUserHttpService ourInstance = new TerminalUserHttpService();

    public static TerminalUserHttpService getInstance() {
        return ourInstance;
    }

    private TerminalUserHttpService() {
    }

    public JsonObject pullUserPassword(String key) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal-user/pull-password");
        http.setMethod(HttpMethod.GET.name());

        Map<String, String> query = new HashMap<>(1);
        // The host key goes in the hostKey query parameter; a failure comes back as a status 500
        // object.
        query.put("hostKey", key);
        http.setQuery(query);
        return requestHttpServer(http);
    }

    public void pullUserPasswordSuccess(List<String> ids) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal-user/pull-success");
        http.setMethod(HttpMethod.PUT.name());
        // The stored ids are sent as a JSON array body with PUT.
        http.setRawBody(new JsonArray(ids).encode());
        // The response is discarded, so a failed acknowledgement shows up only in the request log.
        requestHttpServer(http);
    }


    public JsonObject add(String token, TerminalUser terminalUser) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal-user/add");
        http.setMethod(HttpMethod.POST.name());
        // JsonObject.mapFrom serializes the user's properties through Jackson into the body.
        http.setRawBody(JsonObject.mapFrom(terminalUser).encode());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject update(String token, TerminalUser terminalUser) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal-user/update");
        http.setMethod(HttpMethod.PUT.name());
        // Same body as add, sent with PUT to the update path.
        http.setRawBody(JsonObject.mapFrom(terminalUser).encode());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject delete(String token, String id) {
        HCmdHttp http = new HCmdHttp();
        // The id is appended to the path as given, without URL encoding.
        http.setUrl("/terminal-user/delete/" + id);
        http.setMethod(HttpMethod.DELETE.name());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject list(String token, String nodeId) {
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/terminal-user/get/list");
        http.setMethod(HttpMethod.GET.name());

        Map<String, String> query = new HashMap<>(1);
        // The node id is sent as the terminal.id query parameter.
        query.put("terminal.id", nodeId);
        http.setQuery(query);

        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

    public JsonObject get(String token, String id) {
        HCmdHttp http = new HCmdHttp();
        // The id goes into the path unencoded, as in delete.
        http.setUrl("/terminal-user/get/" + id);
        http.setMethod(HttpMethod.GET.name());
        Map<String, String> header = new HashMap<>(1);
        header.put("Authorization", "Bearer " + token);
        http.setHeader(header);
        return requestHttpServer(http);
    }

}
