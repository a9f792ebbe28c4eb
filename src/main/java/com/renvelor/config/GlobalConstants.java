/*
 * Process-wide static settings. The final ones are fixed; the mutable ones start null, and
 * StartVerticle.init fills the cloud, server and key fields.
 */
package com.renvelor.config;

/**
 * 常量
 */
public class GlobalConstants {
    /**
     * 10 * 1000 = 10,000 ms.
     */
    public static final Long HEARTBEAT_PERIOD = 10 * 1000L;
    public static final String HEART = "@heart";
    public static Long HEARTBEAT_DATE;
    public static String DISCONNECT_MESSAGE;
    public static String COMPANY_CODE;
    public static String wsHttpServerHost;
    public static Integer wsHttpServerPort;
    public static String SERVER_HOST;
    public static Integer SERVER_PORT;

    public static String HOST_KEY;
    public static final String LWAMS_BASE_PATH = "/lwams";
    /**
     * Resolves to "/lwams/ws/host/".
     */
    public static final String WEBSOCKET_URL = LWAMS_BASE_PATH + "/ws/host/";
}
