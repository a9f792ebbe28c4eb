/*
 * Integration tests of the agent as StartVerticle deploys it, run against an in-process
 * CloudServer on a free local port. start launches the cloud with one account and one known host
 * key, writes conf/config.json pointing at it, and deploys StartVerticle with the same config.
 * Tests reach the agent only through its HTTP API via call, and login needs a cookie-keeping
 * client. A few tests also read or write the H2 rows through DbUtils or call the cloud services
 * directly. All tests share one agent and one cloud, so a test that changes the host key sets it
 * back before it ends.
 */
package com.renvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvelor.config.GlobalConstants;
import com.renvelor.entitys.Terminal;
import com.renvelor.entitys.TerminalUser;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.util.DESUtils;
import com.renvelor.util.DbUtils;

import cloud.CloudServer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent as StartVerticle deploys it, against the cloud replacement of stubs/cloud.
 */
public class AgentTest {

    /**
     * Listed in the cloud's hostKeys, so logins and the WebSocket link with this key are accepted.
     */
    private static final String HOST_KEY = "known-key";

    private static Vertx vertx;
    private static int httpPort;
    private static File configFile;

    @BeforeClass
    public static void start() throws Exception {
        vertx = Vertx.vertx();
        int cloudPort = freePort();
        // The account's company LWC is the same value as lwams.company.code below; CloudServer
        // refuses a login whose companyCode differs.
        JsonObject settings = new JsonObject()
            .put("accounts", new JsonArray().add(new JsonObject().put("account", "admin").put("password", "admin123").put("companyCode", "LWC")))
            .put("hostKeys", new JsonArray().add(HOST_KEY));
        // Blocks until the cloud listens, for at most 30 seconds, so the agent can connect to it
        // as soon as it is deployed.
        new CloudServer(settings).start(vertx, "127.0.0.1", cloudPort).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);

        httpPort = freePort();
        JsonObject config = new JsonObject().put("lwams.company.code", "LWC").put("lwams.cloud.host", "127.0.0.1")
            .put("lwams.cloud.port", cloudPort).put("http.host", "127.0.0.1").put("http.port", httpPort).put("host.key", HOST_KEY);
        // the working directory is target/test-run: PropertyHandler rewrites this copy, never conf/ of the project
        configFile = new File("conf", "config.json");
        configFile.getParentFile().mkdirs();
        // Holds the same keys as the deployment config; config() reads this file back to check
        // what the agent wrote.
        Files.write(configFile.toPath(), config.encode().getBytes(StandardCharsets.UTF_8));

        CompletableFuture<String> deployed = new CompletableFuture<>();
        // The callback turns the Vert.x result into a CompletableFuture so the JUnit thread can
        // block on it.
        vertx.deployVerticle(StartVerticle.class.getName(), new DeploymentOptions().setConfig(config),
            ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        // A failed deployment surfaces here as ExecutionException and fails every test in the
        // class.
        deployed.get(60, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stop() {
        // Closes the cloud and the agent together, since both run on this Vertx.
        vertx.close();
    }

    @Test
    public void startServesHostPropertiesAndReachability() throws Exception {
        // Needs no login. online is only required to exist, since the link may not be up yet when
        // this test runs first.
        JsonObject property = call(client(), "GET", "/api/property", null);
        assertEquals(200, (int) property.getInteger("status"));
        JsonObject result = property.getJsonObject("result");
        for (String key : new String[]{"hostName", "hostAddress", "osName", "cpuName", "memoryTotal"}) {
            assertNotNull(key, result.getString(key));
        }
        assertTrue(result.containsKey("online"));

        // Loopback is expected to be reachable, so status must be true.
        assertTrue(call(client(), "GET", "/api/node/reachable/127.0.0.1", null).getJsonObject("result").getBoolean("status"));
    }

    @Test
    public void localRowsShowInProperties() throws Exception {
        // A row written straight into the H2 table is expected under its name in GET
        // /api/property.
        DbUtils.insert("row-id", "row-value");
        assertEquals("row-value", properties().getString("row-id"));
        DbUtils.delete("row-id");
        // Once the row is deleted the key is absent, so getString gives null.
        assertNull(properties().getString("row-id"));
    }

    @Test
    public void desRoundTrip() {
        // encode must change the text, and decode must restore it exactly.
        String encrypted = DESUtils.encode("123456");
        assertNotEquals("123456", encrypted);
        assertEquals("123456", DESUtils.decode(encrypted));
    }

    @Test
    public void linkFollowsHostKey() throws Exception {
        // Waits for the link opened at deployment; heartbeatDate is then expected to be set by the
        // cloud's HEART reply.
        await(() -> properties().getBoolean("online"));
        assertNotNull(properties().getString("heartbeatDate"));

        // an unknown key: the cloud closes the link with a reason and the agent stays offline
        call(client(), "POST", "/api/property", new JsonObject().put("HostKey", "unknown-key"));
        // Setting HostKey through the API must also rewrite host.key in the config file.
        assertEquals("unknown-key", config().getString("host.key"));
        await(() -> properties().getString("disconnectMessage") != null);
        // Still offline after the close, because a stored reason stops ClientProcessorVerticle
        // from reconnecting.
        assertFalse(properties().getBoolean("online"));

        call(client(), "POST", "/api/property", new JsonObject().put("HostKey", HOST_KEY));
        assertEquals(HOST_KEY, config().getString("host.key"));
        // Setting a key again clears disconnectMessage at once, so the next beat may reconnect.
        assertNull(properties().getString("disconnectMessage"));
        await(() -> properties().getBoolean("online"));

        // reconnection closes the current link, so online must first drop and then come back
        // within the following beats.
        call(client(), "POST", "/api/property/reconnection", null);
        await(() -> !properties().getBoolean("online"));
        await(() -> properties().getBoolean("online"));
    }

    @Test
    public void loginKeepsTheCloudTokenInTheSession() throws Exception {
        HttpClient client = client();
        // The cloud's 401 arrives as status 500 carrying the cloud's message.
        JsonObject wrong = call(client, "POST", "/api/login", new JsonObject().put("account", "admin").put("password", "wrong").put("languageCode", "zh"));
        assertEquals(500, (int) wrong.getInteger("status"));
        assertEquals("wrong account, password or company", wrong.getString("message"));
        // Without a logged-in session, node calls get the generic server error.
        assertEquals("服务器错误", call(client, "GET", "/api/node", null).getString("message"));

        // Uses the same client, so this login's session cookie makes the next node call succeed.
        JsonObject right = login(client);
        assertNotNull(right.getJsonObject("result").getString("token"));
        assertEquals(200, (int) call(client, "GET", "/api/node", null).getInteger("status"));

        // a token the cloud never issued is refused
        assertFalse(AbstractHttpService.terminal().succeeded(AbstractHttpService.terminal().list("forged", HOST_KEY)));
    }

    @Test
    public void nodesOfThisHost() throws Exception {
        HttpClient client = client();
        login(client);
        // An empty node is expected to get an id from the cloud and this agent's host key.
        JsonObject added = call(client, "POST", "/api/node", new JsonObject()).getJsonObject("result");
        String id = added.getString("id");
        assertEquals(HOST_KEY, added.getJsonObject("host").getString("key"));

        // Posting with an id updates the node instead of adding one, and the id must come back
        // unchanged.
        JsonObject updated = call(client, "POST", "/api/node", new JsonObject().put("id", id));
        assertEquals(id, updated.getJsonObject("result").getString("id"));
        assertTrue(call(client, "GET", "/api/node", null).getJsonArray("result").stream()
            .anyMatch(node -> id.equals(((JsonObject) node).getString("id"))));
        assertEquals(id, call(client, "GET", "/api/node/" + id, null).getJsonObject("result").getString("id"));

        assertEquals(200, (int) call(client, "DELETE", "/api/node/" + id, null).getInteger("status"));
        // The cloud no longer has the node, so the agent reports status 500.
        assertEquals(500, (int) call(client, "GET", "/api/node/" + id, null).getInteger("status"));
    }

    @Test
    public void withoutHostKeyNodesAreRefused() throws Exception {
        HttpClient client = client();
        login(client);
        // An empty HostKey unsets the key; finally restores it for the tests that share this
        // agent.
        call(client, "POST", "/api/property", new JsonObject().put("HostKey", ""));
        try {
            assertEquals("未设置主机KEY", call(client, "POST", "/api/node", new JsonObject()).getString("message"));
            assertEquals("未设置主机KEY", call(client, "GET", "/api/node", null).getString("message"));
        } finally {
            call(client, "POST", "/api/property", new JsonObject().put("HostKey", HOST_KEY));
        }
    }

    @Test
    public void nodeUsersKeepTheirPasswordLocally() throws Exception {
        HttpClient client = client();
        login(client);
        String nodeId = call(client, "POST", "/api/node", new JsonObject()).getJsonObject("result").getString("id");
        JsonObject terminal = new JsonObject().put("id", nodeId);

        // A node user without a password is refused with this message.
        assertEquals("请输入密码", call(client, "POST", "/api/nodeuser", new JsonObject().put("terminal", terminal)).getString("message"));

        String id = call(client, "POST", "/api/nodeuser", new JsonObject().put("password", "secret").put("terminal", terminal))
            .getJsonObject("result").getString("id");
        // The password is kept locally, DES-encoded, under the user's id, as GET /api/property
        // shows.
        assertEquals("secret", DESUtils.decode(properties().getString(id)));

        call(client, "POST", "/api/nodeuser", new JsonObject().put("id", id).put("password", "changed").put("terminal", terminal));
        assertEquals("changed", DESUtils.decode(properties().getString(id)));
        assertEquals(id, call(client, "GET", "/api/nodeuser/" + id, null).getJsonObject("result").getString("id"));
        // The list holds only users of this node, so it counts one.
        assertEquals(1, call(client, "GET", "/api/nodeusers/" + nodeId, null).getJsonArray("result").size());

        assertEquals(200, (int) call(client, "DELETE", "/api/nodeuser/" + id, null).getInteger("status"));
        // Deleting the user also removes its local password row.
        assertNull(properties().getString(id));
        assertEquals(0, call(client, "GET", "/api/nodeusers/" + nodeId, null).getJsonArray("result").size());
    }

    @Test
    public void passwordsStoredInTheCloudArePulledOnce() throws Exception {
        HttpClient client = client();
        String token = login(client).getJsonObject("result").getString("token");
        String nodeId = call(client, "POST", "/api/node", new JsonObject()).getJsonObject("result").getString("id");
        // a node user whose password another manager stored in the cloud
        TerminalUser user = new TerminalUser();
        user.setPassword(DESUtils.encode("from-cloud"));
        user.setTerminal(new Terminal());
        user.getTerminal().setId(nodeId);
        // Added straight to the cloud with the session token, so no local row exists yet, as the
        // next assertion checks.
        String id = AbstractHttpService.terminalUser().add(token, user).getJsonObject("result").getString("id");
        assertNull(properties().getString(id));

        // The pull copies passwords the cloud holds for this host key into the local table.
        call(client, "POST", "/api/property/pullPassword", null);
        assertEquals("from-cloud", DESUtils.decode(properties().getString(id)));

        DbUtils.delete(id);
        // A second pull returns nothing, because the cloud marked the id as pulled after the
        // first, so the deleted row stays absent.
        call(client, "POST", "/api/property/pullPassword", null);
        assertNull(properties().getString(id));
    }

    /**
     * Logs this client's session in as the configured account; callers that need the token read it
     * from the result.
     */
    private static JsonObject login(HttpClient client) throws Exception {
        JsonObject answer = call(client, "POST", "/api/login", new JsonObject().put("account", "admin").put("password", "admin123").put("languageCode", "zh"));
        assertEquals(200, (int) answer.getInteger("status"));
        return answer;
    }

    /**
     * Uses a fresh client, since GET /api/property needs no login.
     */
    private static JsonObject properties() throws Exception {
        return call(client(), "GET", "/api/property", null).getJsonObject("result");
    }

    /**
     * Reads the agent's config file from disk to see what it persisted.
     */
    private static JsonObject config() throws Exception {
        return new JsonObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
    }

    /** a browser: keeps the session cookie */
    private static HttpClient client() {
        // Forces HTTP/1.1 and gives each client its own CookieManager, so each client holds a
        // separate session.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    private static JsonObject call(HttpClient client, String method, String path, JsonObject body) throws Exception {
        // A null body sends no body at all; any response that is not a JSON object fails with a
        // decode error.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.encode()))
            .build();
        return new JsonObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** waits up to two heartbeat periods and a half */
    private static void await(Check check) throws Exception {
        // Multiplies before dividing, so integer division loses at most half a millisecond. For a
        // 10000 ms period, the deadline is 25000 ms from now.
        long end = System.currentTimeMillis() + GlobalConstants.HEARTBEAT_PERIOD * 5 / 2;
        while (!check.holds()) {
            // Fails once the deadline passes while the check still does not hold.
            assertTrue("not reached in time", System.currentTimeMillis() < end);
            // Polls every 200 ms.
            Thread.sleep(200);
        }
    }

    /**
     * Works like a Boolean supplier but may throw, so checks can call the HTTP helpers directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, and the socket is closed again before the port is
        // used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
