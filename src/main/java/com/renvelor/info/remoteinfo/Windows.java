/*
 * Gathers the same facts as the Linux collector from a Windows host by running PowerShell commands
 * over WinRM. Each winrmQuery clears soi and refills it with the command's output lines. getInfo
 * reads each value from soi right after the command that produced it and adds the results to the
 * shared info object.
 */
package com.renvelor.info.remoteinfo;

import com.renvelor.util.StringUtil;
import com.xebialabs.overthere.ConnectionOptions;
import com.xebialabs.overthere.OperatingSystemFamily;
import com.xebialabs.overthere.cifs.CifsConnectionBuilder;
import com.xebialabs.overthere.cifs.CifsConnectionType;

import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.util.FormatUtil;

public class Windows extends RemoteInfo {

    private static Logger logger = LoggerFactory.getLogger(Windows.class);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public Windows(String user, String psw, String host, Integer port) {

        super(user, psw, host, port);
    }


    public JsonObject getInfo() {

        //=======================获取硬件信息======================================
        winrmQuery("get-wmiobject Win32_ComputerSystem");
        // Get-WmiObject prints properties as padded "Name   : value" lines, so each marker carries
        // the exact spacing of that listing.
        info.put("Manufacturer", getKey("Manufacturer        :"));
        info.put("Model", getKey("Model               :"));


        winrmQuery("get-wmiobject Win32_OperatingSystem");
        info.put("Serial Number", getKey("SerialNumber    :"));

        //=======================获取CPU信息======================================

        winrmQuery("get-wmiobject win32_Processor");

        info.put("CPU Model", getKey("Name                        :"));
        // A missing logical processor count falls back to 1.
        info.put("Logic CPUs", Integer.valueOf(getKey("NumberOfLogicalProcessors   :") == null ? "1" : getKey("NumberOfLogicalProcessors   :")));

        //======== 获取虚拟机启动时间,系统运行时间（秒），回显格式化后的运行时间======================================
        winrmQuery("[Environment]::TickCount");
        // TickCount is milliseconds since boot, so the output, passed through
        // StringUtil.listString, must parse as a long.
        long tickCount = Long.valueOf(StringUtil.listString(soi));
        // The boot instant is now minus the tick count. Uptime uses whole seconds, so 90061000 ms
        // gives 90061 s: one day, one hour, one minute and one second.
        info.put("Booted", Instant.ofEpochMilli(System.currentTimeMillis() - tickCount));
        info.put("Uptime", FormatUtil.formatElapsedSecs(tickCount / 1000));
      
        //============== 获取内存信息===============================================
        winrmQuery("\"{0:0.0} GiB\" -f  ((get-wmiobject win32_OperatingSystem).TotalVisibleMemorySize /1MB)");
        // The list's toString wraps the output line in brackets, giving "[16.0 GiB]".
        info.put("Memory Total", soi.toString());

        winrmQuery("\"{0:0.0} GiB\" -f  ((get-wmiobject win32_OperatingSystem).FreePhysicalMemory /1MB)");
        info.put("Memory Free", soi.toString());


        // Drive type 3 selects local fixed disks. Each disk prints as its device id, volume name
        // and size in GB with one decimal.
        winrmQuery("get-wmiobject win32_logicaldisk -filter \"drivetype=3\" | foreach-object {\"{0} {1} {2:0.0}GB\" -f $_.deviceid,$_.volumename,($_.size/1GB)}");
        info.put("Disks", StringUtil.listString(soi));

        winrmQuery("ipconfig");
        System.out.println(info);

        return info;
    }

    private void winrmQuery(String command) {

        soi.clear();
        logger.info("通过 [WINRM] 执行Windows PowerShell命令>>:" + command);
        ConnectionOptions options = new ConnectionOptions();
        options.set("protocol", "cifs");
        options.set(CifsConnectionBuilder.CONNECTION_TYPE, CifsConnectionType.WINRM_INTERNAL);
        options.set(ConnectionOptions.OPERATING_SYSTEM, OperatingSystemFamily.WINDOWS);
        // The command is passed as the argument of powershell -Command, so it must be valid
        // PowerShell, with its quotes escaped as in the calls above.
        query(options, "powershell -Command " + command);
    }
}
