/*
 * Shared plumbing for the HTTP clients that call the central server. Static accessors hand out the
 * singleton login, terminal and terminal-user services. requestHttpServer sends a prepared request
 * and always returns a non-null JSON object. Errors become a response with status 500 instead of
 * an exception, so callers test succeeded rather than catching.
 */
package com.renvelor.manager;

import com.renvelor.config.GlobalConstants;
import com.renvelor.exception.LwamsException;
import com.renvelor.manager.impl.http.LoginHttpService;
import com.renvelor.manager.impl.http.TerminalHttpService;
import com.renvelor.manager.impl.http.TerminalUserHttpService;
import com.renvelor.model.command.HCmdHttp;
import com.renvelor.util.HttpUtils;

import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpService {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    public static LoginHttpService login() {
        return LoginHttpService.getInstance();
    }

    public static TerminalHttpService terminal() {
        return TerminalHttpService.getInstance();
    }

    public static TerminalUserHttpService terminalUser() {
        return TerminalUserHttpService.getInstance();
    }

    public boolean succeeded(JsonObject response) {
        // Success means the status field is exactly the integer 200; a null response or any other
        // status counts as failure.
        return response != null && Integer.valueOf(200).equals(response.getInteger("status"));
    }

    protected JsonObject requestHttpServer(HCmdHttp http) {
        // This rewrites the url in place, so passing the same HCmdHttp twice would add the server
        // prefix a second time.
        http.setUrl("http://" +GlobalConstants.wsHttpServerHost+ ":" +GlobalConstants.wsHttpServerPort+ GlobalConstants.LWAMS_BASE_PATH + http.getUrl());
        // 请求体、请求头与响应中可能含有密码或令牌，只记录地址和状态
        log.info("http request:" + http.getUrl());
        http.setRawType("application/json");
        http.setBodyType("raw");
        JsonObject response;
        try {
            response = new JsonObject(HttpUtils.request(http));
        } catch (LwamsException e) {
            log.error(e.getMessage(), e);
            // A LwamsException keeps its own message; any other exception below gets a fixed
            // generic message.
            response = new JsonObject();
            response.put("status", 500);
            response.put("message", e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response = new JsonObject();
            response.put("status", 500);
            response.put("message", "服务器错误");
        }
        log.info("http response status:" + response.getValue("status"));
        return response;
    }
}
