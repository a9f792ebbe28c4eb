/*
 * Keeps one WebSocket to the cloud alive from a timer. start beats once at once and then every
 * HEARTBEAT_PERIOD, and each beat either writes HEART on the open socket or, when none is open,
 * opens one. The open socket is shared through the static AppUtil.socket, which is set after a
 * successful handshake and cleared by the socket's close handler. A close that carries a reason is
 * kept in DISCONNECT_MESSAGE, and no reconnect is tried until that is cleared again. Each HEART
 * that comes back stamps HEARTBEAT_DATE.
 */
package com.renvelor.verticles;

import com.renvelor.config.GlobalConstants;
import com.renvelor.util.AppUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.WebSocket;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与云端的 WebSocket 连接：每个心跳周期发送心跳，断开后在下一周期重连
 */
public class ClientProcessorVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(ClientProcessorVerticle.class);

    private HttpClient client;

    @Override
    public void start() {
        client = vertx.createHttpClient();
        // The first beat runs before the timer starts, so the first connect does not wait a full
        // period.
        heartbeat();
        vertx.setPeriodic(GlobalConstants.HEARTBEAT_PERIOD, id -> heartbeat());
    }

    private void heartbeat() {
        if (AppUtil.socket != null) {
            AppUtil.socket.writeTextMessage(GlobalConstants.HEART);
        } else if (GlobalConstants.DISCONNECT_MESSAGE == null && StringUtils.isNotBlank(GlobalConstants.HOST_KEY)) {
            // Reached only when no socket is open, no close reason is stored and HOST_KEY is not
            // blank, because the key forms the end of the WebSocket path.
            connect();
        }
    }

    private void connect() {
        client.webSocket(GlobalConstants.wsHttpServerPort, GlobalConstants.wsHttpServerHost,
            GlobalConstants.WEBSOCKET_URL + GlobalConstants.HOST_KEY, ar -> {
                if (ar.failed()) {
                    log.warn("websocket connect failed:" + ar.cause().getMessage());
                    // A failed handshake leaves AppUtil.socket null, so the next beat tries again.
                    return;
                }
                WebSocket socket = ar.result();
                socket.textMessageHandler(message -> {
                    if (GlobalConstants.HEART.equals(message)) {
                        // Only a reply equal to HEART updates the timestamp, and any other text is
                        // ignored.
                        GlobalConstants.HEARTBEAT_DATE = System.currentTimeMillis();
                    }
                });
                socket.closeHandler(v -> {
                    AppUtil.socket = null;
                    if (StringUtils.isNotBlank(socket.closeReason())) {
                        // A blank reason, as on a plain close, leaves reconnecting allowed at the
                        // next beat.
                        GlobalConstants.DISCONNECT_MESSAGE = socket.closeReason();
                    }
                    log.info("websocket closed:" + socket.closeStatusCode() + " " + socket.closeReason());
                });
                // Published only after both handlers are set, so later beats write HEART on this
                // socket.
                AppUtil.socket = socket;
                socket.writeTextMessage(GlobalConstants.HEART);
            });
    }

    /**
     * 关闭当前连接，下一心跳周期重连
     */
    public static void closeClient() {
        // Read once into a local, so the null check and the close use the same reference even if
        // the close handler clears the field.
        WebSocket socket = AppUtil.socket;
        if (socket != null) {
            socket.close();
        }
    }
}
