/*
 * Starts a Vert.x instance and deploys this verticle. Its start stores the Vertx instance in
 * AppUtil, runs DbUtils.create, and copies config values (with defaults) into the GlobalConstants
 * statics, logging them. Only after that does it deploy ClientProcessorVerticle and
 * HttpWebServerVerticle as worker verticles sharing the same config, so the statics are already
 * filled when either starts. Startup succeeds only when both deployments succeed.
 */
package com.renvelor;

import com.renvelor.config.GlobalConstants;
import com.renvelor.util.AppUtil;
import com.renvelor.util.DbUtils;
import com.renvelor.verticles.ClientProcessorVerticle;
import com.renvelor.verticles.HttpWebServerVerticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动
 *
 */
public class StartVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(StartVerticle.class);

    /**
     * No DeploymentOptions are passed here, so config() is an empty JsonObject and init falls back
     * to every default, e.g. HTTP port 9000.
     */
    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        vertx.deployVerticle(StartVerticle.class.getName());
    }

    @Override
    public void start(Future<Void> future) {
        AppUtil.setVertx(vertx);
        create();
        init(config());
        // Worker mode runs both verticles off the event loop. The max execute time of 60 * 60 *
        // 1000 = 3,600,000 ms (one hour) is how long a worker task may run before Vert.x reports
        // the thread as blocked.
        DeploymentOptions options = new DeploymentOptions()
            .setConfig(config())
            .setWorker(true)
            .setMaxWorkerExecuteTime(60 * 60 * 1000L)
            .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS);
        Promise<String> client = Promise.promise();
        Promise<String> web = Promise.promise();
        vertx.deployVerticle(ClientProcessorVerticle.class.getName(), options, client);
        vertx.deployVerticle(HttpWebServerVerticle.class.getName(), options, web);
        // all fails as soon as either deployment fails; mapEmpty drops the two deployment IDs so
        // the result fits the Future<Void> that completes start.
        CompositeFuture.all(client.future(), web.future()).<Void>mapEmpty().onComplete(future);
    }

    private void init(JsonObject config) {
        GlobalConstants.COMPANY_CODE = config.getString("lwams.company.code", "LWC");
        GlobalConstants.wsHttpServerHost = config.getString("lwams.cloud.host", "203.0.113.10");
        GlobalConstants.wsHttpServerPort = config.getInteger("lwams.cloud.port", 15002);

        GlobalConstants.SERVER_HOST = config.getString("http.host", "0.0.0.0");
        GlobalConstants.SERVER_PORT = config.getInteger("http.port", 9000);

        GlobalConstants.HOST_KEY = config.getString("host.key", "YOUR_HOST_KEY");

        // 日志中不输出主机密钥
        JsonObject loggedConfig = config.copy();
        if (loggedConfig.containsKey("host.key")) {
            loggedConfig.put("host.key", "******");
        }
        log.info("config:" + loggedConfig.encode());
        log.info("------------------------------------------------");
        log.info("lwams.company.code:" + GlobalConstants.COMPANY_CODE);
        log.info("lwams.cloud.host:" + GlobalConstants.wsHttpServerHost);
        log.info("lwams.cloud.port:" + GlobalConstants.wsHttpServerPort);
        log.info("http.host:" + GlobalConstants.SERVER_HOST);
        log.info("http.port:" + GlobalConstants.SERVER_PORT);
        log.info("host.key:" + (GlobalConstants.HOST_KEY == null ? null : "******"));
        log.info("------------------------------------------------");
        log.info("os.name:" + SystemUtils.OS_NAME);
        log.info("os.arch:" + SystemUtils.OS_ARCH);
        log.info("os.version:" + SystemUtils.OS_VERSION);
        log.info("user.dir:" + SystemUtils.USER_DIR);
    }

    private void create() {
        DbUtils.create();
    }

}
