/*
 * Holds the process-wide Vert.x instance and WebSocket as public static fields, and decides
 * whether the client counts as online from that socket and the heartbeat time kept in
 * GlobalConstants. It also builds a cached map describing the host: host name, first non-loopback
 * IPv4 address, OS name, architecture and version, and the working directory, followed by the
 * entries from LocalInfo. Nothing here creates the Vert.x instance or the socket, so their getters
 * return null until the setters have run.
 */
package com.renvelor.util;

import com.renvelor.config.GlobalConstants;
import com.renvelor.info.LocalInfo;

import io.vertx.core.Vertx;
import io.vertx.core.http.WebSocket;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用级的参数
 **/
public class AppUtil {
    private static final Logger log = LoggerFactory.getLogger(AppUtil.class);
    /**
     * 系统中唯一的一个vertx实例
     */
    public static Vertx vertx;

    public static Vertx getVertx() {
        return vertx;
    }

    public static void setVertx(Vertx vertx) {
        AppUtil.vertx = vertx;
    }

    /**
     * 系统中唯一的一个ws实例
     */
    public static WebSocket socket = null;

    public static WebSocket getSocket() {
        return socket;
    }

    public static void setSocket(WebSocket socket) {
        AppUtil.socket = socket;
    }

    /**
     * Online needs both a socket and a recorded heartbeat, and the heartbeat must be at most 12000
     * ms old: a heartbeat 11,500 ms ago gives true, one 12,001 ms ago gives false.
     */
    public static boolean isOnline() {
        // 1.判断是否断开连接
        if (socket == null || GlobalConstants.HEARTBEAT_DATE == null) {
            return false;
        }
        long current = System.currentTimeMillis();
        // 2.判断心跳时间差
        return current - GlobalConstants.HEARTBEAT_DATE <= 12000L;
    }

    /**
     * 客户端不变的参数 {
     * <p>
     * hostName : 主机名称
     * <p>
     * hostAddress : 主机IP
     * <p>
     * osName : 操作系统名称
     * <p>
     * osArch : 操作系统架构
     * <p>
     * osVersion : 操作系统版本
     * <p>
     * userDir : 用户当前工作目录
     * <p>
     * }
     */
    private static Map<String, String> FIXED_ATTRIBUTE = null;

    public static Map<String, String> getFixedAttribute() {
        // The map is built on the first call only; later calls return the same map object, so a
        // change made by one caller is seen by every later caller.
        if (FIXED_ATTRIBUTE == null) {
            // 1.固定参数
            FIXED_ATTRIBUTE = new HashMap<>();
            try {
                // 主机名称
                FIXED_ATTRIBUTE.put("hostName", InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException e) {
                // A failed lookup is logged and stored as "-" so the key is still present.
                log.error(e.getMessage(), e);
                FIXED_ATTRIBUTE.put("hostName", "-");
            }
            try {
                // 主机IP
                FIXED_ATTRIBUTE.put("hostAddress", getHostAddress());
            } catch (SocketException e) {
                log.error(e.getMessage(), e);
                FIXED_ATTRIBUTE.put("hostAddress", "-");
            }
            // 操作系统名称
            FIXED_ATTRIBUTE.put("osName", SystemUtils.OS_NAME);
            // 操作系统架构
            FIXED_ATTRIBUTE.put("osArch", SystemUtils.OS_ARCH);
            // 操作系统版本
            FIXED_ATTRIBUTE.put("osVersion", SystemUtils.OS_VERSION);
            // 用户当前工作目录
            FIXED_ATTRIBUTE.put("userDir", SystemUtils.USER_DIR);
            // 加载本地参数
            FIXED_ATTRIBUTE.putAll(LocalInfo.getInfo());
        }
        // LocalInfo entries were merged last, so any key they share with the ones above replaces
        // the value computed here.
        return FIXED_ATTRIBUTE;
    }

    /**
     * 主机IP
     */
    private static String getHostAddress() throws SocketException {

        // Walks interfaces and their addresses in the order the platform reports them and returns
        // the first IPv4 address that is not loopback, or "-" when none qualifies, e.g. on a host
        // whose only IPv4 address is 127.0.0.1.
        Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        while (allNetInterfaces.hasMoreElements()) {
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress ip = addresses.nextElement();
                if (ip != null
                        && ip instanceof Inet4Address
                        && !ip.isLoopbackAddress() //loopback地址即本机地址，IPv4的loopback范围是127.0.0.0 ～127.255.255.255
                        && !ip.getHostAddress().contains(":")) {
                    return ip.getHostAddress();
                }
            }
        }
        return "-";
    }

}
