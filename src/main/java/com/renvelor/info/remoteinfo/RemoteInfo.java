/*
 * Base for collecting facts from a remote machine by running commands over an Overthere connection
 * and reading their text output. Subclasses choose the protocol in their own query wrapper. query
 * fills the shared soi list with output lines, mapTo can append derived "name:value" lines, and
 * getKey scans soi for a marker. Each query overwrites soi and later calls read it, so one
 * instance must not run queries concurrently.
 */
package com.renvelor.info.remoteinfo;

import com.renvelor.util.CommandUtils;
import com.xebialabs.overthere.ConnectionOptions;
import com.xebialabs.overthere.OperatingSystemFamily;
import com.xebialabs.overthere.ssh.SshConnectionBuilder;
import com.xebialabs.overthere.ssh.SshConnectionType;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteInfo {

    private static Logger logger = LoggerFactory.getLogger(RemoteInfo.class);
    /**
     * Output lines of the most recent command, plus any lines mapTo appended.
     */
    public List<String> soi = new ArrayList<String>();
    public JsonObject info = new JsonObject();
    public static int VM_PORT = 5985;


    public String host;
    public int port = 22;
    public String user;
    public String password;

    public RemoteInfo(String user, String psw, String host, Integer port) {

        this.host = host;
        // port must be non-null, because it is unboxed into the int field.
        this.port = port;
        this.user = user;
        this.password = psw;

    }

    /*
     * 执行命令
     */
    public void sshQuery(String command) {
        // Clears the previous command's lines so getKey sees only this command's output.
        soi.clear();
        ConnectionOptions options = new ConnectionOptions();
        options.set("protocol", "ssh");
        options.set(SshConnectionBuilder.CONNECTION_TYPE, SshConnectionType.SCP);
        options.set(ConnectionOptions.OPERATING_SYSTEM, OperatingSystemFamily.UNIX);
        query(options, command);
    }

    /*
     * 用 host、port、user、password 连接执行命令，输出按行追加到 soi
     */
    protected void query(ConnectionOptions options, String command) {
        options.set(ConnectionOptions.ADDRESS, host);
        options.set(ConnectionOptions.PORT, port);
        options.set(ConnectionOptions.USERNAME, user);
        options.set(ConnectionOptions.PASSWORD, password);
        // startProcess returns JSON text; only its result field, the command output, is used.
        String result = new JsonObject(CommandUtils.startProcess(options, "", command)).getString("result");
        // Trailing whitespace is stripped and the rest is split on any line break, so \n and \r\n
        // output both give one entry per line.
        soi.addAll(Arrays.asList(StringUtils.stripEnd(result, null).split("\\R")));
    }

    /**
     * 按照分割符将数据进行处理包装，结果追加到 soi
     *
     * @param format 格式列表
     * @param start  开始行
     * @param split     分割符
     */
    public void mapTo(String[] format, int start, String split) {
        List<String> tempLines = new ArrayList<String>();
        // Only one line, the start line, is ever processed.
        int lines = 1;
        if (split == null || split.isEmpty()) split = " ";
        // start is 1-based, and nothing is appended when soi has start lines or fewer.
        if (format.length > 0 && soi.size() <= start) return;

        for (int i = start - 1; i < start + lines - 1; i++) {
            // Each character of split is its own delimiter, and a run of them counts as one, so
            // ":, " splits "Mem:  7982" into "Mem" and "7982"; columns without a token get an
            // empty value.
            StringTokenizer st = new StringTokenizer(soi.get(i), split);
            for (int j = 0; j < format.length; j++)
                if (st.hasMoreElements())
                    tempLines.add(format[j] + ":" + st.nextElement().toString().trim());
                else
                    tempLines.add(format[j] + ":");
        }
        soi.addAll(tempLines);
    }

    // 获取某行的某项值
    public String getKey(String marker) {
        for (String checkLine : soi) {
            if (checkLine.contains(marker)) {
                // Pattern.quote makes the marker literal, so "CPU(s):" is not read as a regex. The
                // first matching line wins, and the trimmed text after the marker's first
                // occurrence is returned.
                return checkLine.split(Pattern.quote(marker))[1].trim();
            }
        }
        return null;
    }


}
