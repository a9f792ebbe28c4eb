/*
 * Replacement for the agent's cloud server, which can't be had here: an in-memory Vert.x server
 * answering the HTTP calls of the agent's AbstractHttpService subclasses under /lwams and the
 * agent's heartbeat WebSocket at /lwams/ws/host/{key}. Accounts and known host keys come from a
 * settings file (stubs/cloud/cloud.json).
 * Start: CloudServer <settings file> <port>.
 */
package cloud;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class CloudServer {

    private final JsonObject settings;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> terminals = new LinkedHashMap<>();
    private final Map<String, JsonObject> terminalUsers = new LinkedHashMap<>();
    /** ids of node users whose stored password the agent has not yet reported pulled */
    private final Set<String> unpulled = ConcurrentHashMap.newKeySet();

    public CloudServer(JsonObject settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        JsonObject settings = new JsonObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        new CloudServer(settings).start(Vertx.vertx(), "127.0.0.1", Integer.parseInt(args[1]))
            .onComplete(ar -> System.out.println(ar.succeeded() ? "cloud replacement listening on " + args[1] : ar.cause()));
    }

    public Future<HttpServer> start(Vertx vertx, String host, int port) {
        Router router = Router.router(vertx);
        router.route().handler(BodyHandler.create());
        router.post("/lwams/host/login").handler(this::login);
        router.get("/lwams/terminal-user/pull-password").handler(this::pullPassword);
        router.put("/lwams/terminal-user/pull-success").handler(this::pullSuccess);
        router.route("/lwams/*").handler(ctx -> {
            String authorization = ctx.request().getHeader("Authorization");
            if (authorization != null && tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                ctx.next();
            } else {
                answer(ctx, 401, "invalid token", null);
            }
        });
        crud(router, "terminal", terminals, "host.key", CloudServer::hostKey);
        crud(router, "terminal-user", terminalUsers, "terminal.id", CloudServer::terminalId);

        Promise<HttpServer> promise = Promise.promise();
        vertx.createHttpServer()
            .websocketHandler(ws -> {
                String key = ws.path().substring("/lwams/ws/host/".length());
                if (!knownHostKey(key)) {
                    ws.close((short) 1008, "unknown host key: " + key);
                    return;
                }
                ws.textMessageHandler(message -> {
                    if ("@heart".equals(message)) {
                        ws.writeTextMessage("@heart");
                    }
                });
            })
            .requestHandler(router)
            .listen(port, host, promise);
        return promise.future();
    }

    private void crud(Router router, String name, Map<String, JsonObject> store, String listKey,
                      Function<JsonObject, String> listValue) {
        String base = "/lwams/" + name;
        router.post(base + "/add").handler(ctx -> {
            JsonObject item = ctx.getBodyAsJson();
            item.put("id", UUID.randomUUID().toString());
            save(store, item, item.getString("password") != null);
            answer(ctx, 200, "", item);
        });
        router.put(base + "/update").handler(ctx -> {
            JsonObject item = ctx.getBodyAsJson();
            JsonObject stored = store.get(item.getString("id"));
            if (stored == null) {
                answer(ctx, 404, "not found: " + item.getString("id"), null);
                return;
            }
            boolean newPassword = item.getString("password") != null;
            if (!newPassword) {
                item.put("password", stored.getString("password"));
            }
            save(store, item, newPassword);
            answer(ctx, 200, "", item);
        });
        router.delete(base + "/delete/:id").handler(ctx -> {
            JsonObject removed;
            synchronized (store) {
                removed = store.remove(ctx.pathParam("id"));
            }
            answer(ctx, removed == null ? 404 : 200, removed == null ? "not found" : "", null);
        });
        router.get(base + "/get/list").handler(ctx -> {
            String value = ctx.request().getParam(listKey);
            answer(ctx, 200, "", select(store, item -> value != null && value.equals(listValue.apply(item))));
        });
        router.get(base + "/get/:id").handler(ctx -> {
            JsonObject item;
            synchronized (store) {
                item = store.get(ctx.pathParam("id"));
            }
            answer(ctx, item == null ? 404 : 200, item == null ? "not found" : "", item);
        });
    }

    /** a password that came with the request waits to be pulled by its host's agent */
    private void save(Map<String, JsonObject> store, JsonObject item, boolean newPassword) {
        synchronized (store) {
            store.put(item.getString("id"), item);
        }
        if (newPassword) {
            unpulled.add(item.getString("id"));
        }
    }

    private JsonArray select(Map<String, JsonObject> store, Predicate<JsonObject> filter) {
        JsonArray result = new JsonArray();
        synchronized (store) {
            store.values().stream().filter(filter).forEach(result::add);
        }
        return result;
    }

    private void login(RoutingContext ctx) {
        JsonObject body = ctx.getBodyAsJson();
        boolean account = settings.getJsonArray("accounts").stream().map(JsonObject.class::cast).anyMatch(a ->
            a.getString("account").equals(body.getString("account"))
                && a.getString("password").equals(body.getString("password"))
                && a.getString("companyCode").equals(body.getString("companyCode")));
        if (!account) {
            answer(ctx, 401, "wrong account, password or company", null);
        } else if (!knownHostKey(body.getString("hostKey"))) {
            answer(ctx, 403, "unknown host key", null);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(ctx, 200, "", new JsonObject().put("token", token));
        }
    }

    private void pullPassword(RoutingContext ctx) {
        String hostKey = ctx.request().getParam("hostKey");
        JsonArray result = new JsonArray();
        for (Object user : select(terminalUsers, user -> unpulled.contains(user.getString("id")) && hostKey != null
            && hostKey.equals(hostKeyOfTerminal(terminalId(user))))) {
            JsonObject stored = (JsonObject) user;
            result.add(new JsonObject().put("id", stored.getString("id")).put("password", stored.getString("password")));
        }
        answer(ctx, 200, "", result);
    }

    private void pullSuccess(RoutingContext ctx) {
        ctx.getBodyAsJsonArray().forEach(id -> unpulled.remove(String.valueOf(id)));
        answer(ctx, 200, "", null);
    }

    private String hostKeyOfTerminal(String terminalId) {
        synchronized (terminals) {
            JsonObject node = terminalId == null ? null : terminals.get(terminalId);
            return node == null ? null : hostKey(node);
        }
    }

    private static String hostKey(JsonObject node) {
        return node.getJsonObject("host", new JsonObject()).getString("key");
    }

    private static String terminalId(JsonObject user) {
        return user.getJsonObject("terminal", new JsonObject()).getString("id");
    }

    private boolean knownHostKey(String key) {
        return settings.getJsonArray("hostKeys").contains(key);
    }

    private static void answer(RoutingContext ctx, int status, String message, Object result) {
        JsonObject body = new JsonObject().put("status", status).put("message", message).put("result", result);
        ctx.response().putHeader("Content-Type", "application/json;charset=UTF-8").end(Buffer.buffer(body.encode()));
    }
}
