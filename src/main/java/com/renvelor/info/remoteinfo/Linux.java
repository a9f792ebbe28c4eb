/*
 * Collects hardware, CPU, OS, boot, memory, disk and network details from a Linux host over SSH
 * into a JSON object. getInfo runs one shell command at a time through sshQuery, which refills the
 * shared soi line list. It then reads values out of those lines with getKey before the next
 * command replaces them, so each lookup must stay right after the query that produced its lines.
 */
package com.renvelor.info.remoteinfo;

import com.renvelor.util.StringUtil;

import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oshi.util.FormatUtil;

public class Linux extends RemoteInfo {
    /**
     * Parses the boot time printed by who -b; that text carries no zone, so it is read in this
     * JVM's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public Linux(String user, String psw, String host, Integer port) {

        super(user, psw, host, port);
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        info.clear();
    }


    public JsonObject getInfo() {

        //=======================获取硬件信息======================================
        sshQuery("dmidecode -t system");
        info.put("Manufacturer", getKey("Manufacturer:"));
        info.put("Model", getKey("Product Name:"));
        info.put("Serial Number", getKey("Serial Number:"));
        //=======================获取CPU信息======================================

        sshQuery("lscpu");
        info.put("CPU Model", getKey("Model name:"));
        info.put("Logic CPUs", Integer.valueOf(getKey("CPU(s):")));
        
        //=======================获取操作系统======================================
        sshQuery("lsb_release -a");
        info.put("Os", getKey("Description:"));
        //======== 获取虚拟机启动时间,系统运行时间（秒），回显格式化后的运行时间======================================
        sshQuery("who -b");
        // The trimmed text after the "system boot" marker is the boot timestamp, or null if no
        // output line has the marker.
        String bootedTime = getKey("system boot"); //System Time
        long uptime = 0;
        // If parsing fails, the exception is swallowed, Uptime stays 0 seconds and Booted keeps
        // the raw text.
        try {
            Date date = sdf.parse(bootedTime);
            uptime = (System.currentTimeMillis() - date.getTime()) / 1000;
            bootedTime = sdfUTC.format(date);
        } catch (Exception e) {
        }
        info.put("Booted", bootedTime);
        info.put("Uptime", FormatUtil.formatElapsedSecs(uptime));
        //============== 获取内存信息===============================================
        sshQuery("free -m");
        // Tokenizes the second output line of free -m (the Mem row) and appends one "name:value"
        // line per column, so "Mem: 7982 1234 5000" yields "total:7982" and "free:5000" for the
        // lookups below.
        mapTo(new String[]{"name", "total", "used", "free", "shared", "buffers", "cached"}, 2, ":, ");
        // free -m reports mebibytes, so the value is multiplied by 1024 twice to get bytes; 7982
        // becomes 8369733632 before FormatUtil turns it into readable text.
        info.put("Memory Total", FormatUtil.formatBytes(Long.valueOf(getKey("total:")) * 1024 * 1024));
        info.put("Memory Free", FormatUtil.formatBytes(Long.valueOf(getKey("free:")) * 1024 * 1024));
        //============== 获取硬盘============================================================
        sshQuery("lsblk");
        info.put("Disks", StringUtil.listString(soi));

        //============== 获取网络接口========================================================
        sshQuery("ifconfig");
        info.put("Network Interfaces", StringUtil.listString(soi));

        return info;
    }
}
