/*
 * Reports whether a host name or address resolves and answers a reachability probe within 1000 ms,
 * printing the outcome.
 */
package com.renvelor.util;

import java.net.InetAddress;

public class CheckConnection {

    public static boolean isOnline(String urlString){
        // 1.准备
        InetAddress address = null;

        // 2.测试
        try {
            address = InetAddress.getByName(urlString);
            if (address.isReachable(1000)) {
                System.out.println(urlString + " is online");
                return true;
            } else {
                System.out.println(urlString + " is not reachable");
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a name that does not resolve, counts as not reachable.
            System.out.println(urlString + " is not reachable");
            return false;
        }

    }

}
