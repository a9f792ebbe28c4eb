package com.renvelor.util;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;

/**
 * 消息响应
 */
public class R extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String STATUS = "status";

    public static final String MESSAGE = "message";

    public static final String RESULT = "result";

    private R(Integer status, String msg, Object object) {
        this.put(STATUS, status);
        this.put(MESSAGE, msg);
        this.put(RESULT, object);
    }

    public static R error( Integer status, String message) {
        return new R(status, message, "");
    }

    public static R ok(Object object) {
        return new R(200, "", object);
    }

    public static void error(RoutingContext ctx, Integer status, String message) {
        ctx.response().putHeader("r", "R").putHeader(HttpHeaders.CONTENT_TYPE,"application/json;charset=UTF-8").end(R.error(status, message).toString());
    }

    public static void ok(RoutingContext ctx, Object object) {
        ctx.response().putHeader("r", "R").putHeader(HttpHeaders.CONTENT_TYPE,"application/json;charset=UTF-8").end(R.ok(object).toString());
    }

    @Override
    public R put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return JsonObject.mapFrom(this).encode();
    }

}
