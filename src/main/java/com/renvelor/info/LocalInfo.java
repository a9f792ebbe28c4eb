package com.renvelor.info;

import java.util.HashMap;
import java.util.Map;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

/**
 * 本机系统与硬件信息
 */
public class LocalInfo {

    public static Map<String, String> getInfo(){
        Map<String, String> info = new HashMap<String, String>();
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        OperatingSystem os = si.getOperatingSystem();
        // 网络信息
        info.put("hostName", os.getNetworkParams().getHostName());
        info.put("domainName", os.getNetworkParams().getDomainName());
        info.put("ipv4DefaultGateway", os.getNetworkParams().getIpv4DefaultGateway());
        info.put("ipv6DefaultGateway", os.getNetworkParams().getIpv6DefaultGateway());
        // 系统信息
        info.put("systemVersion", os.toString());
        // 硬件信息
        ComputerSystem computerSystem = hal.getComputerSystem();
        info.put("manufacturer", computerSystem.getManufacturer().replaceAll("\\u0000", ""));
        info.put("model", computerSystem.getModel().replaceAll("\\u0000", ""));
        info.put("serialNumber", computerSystem.getSerialNumber());
        // cpu 信息
        CentralProcessor.ProcessorIdentifier processorIdentifier = hal.getProcessor().getProcessorIdentifier();
        info.put("cpuVendor", processorIdentifier.getVendor());
        info.put("cpuName", processorIdentifier.getName());
        info.put("cpuFamily", processorIdentifier.getFamily());
        info.put("cpuModel", processorIdentifier.getModel());
        info.put("cpuStepping", processorIdentifier.getStepping());
        info.put("processorID", processorIdentifier.getProcessorID());
        info.put("cpuIdentifier", processorIdentifier.getIdentifier());
        info.put("logicalProcessorCount", String.valueOf(hal.getProcessor().getLogicalProcessorCount()));
        // 内存信息
        GlobalMemory memory = hal.getMemory();
        info.put("memoryTotal", FormatUtil.formatBytes(memory.getTotal()));
        info.put("memoryFree", FormatUtil.formatBytes(memory.getAvailable()));
        return info;
    }

}
