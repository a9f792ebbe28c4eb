/*
 * Runs a command over an Overthere connection and packs its output and exit code into a JSON
 * string with the keys result and waitFor. The overload that takes connection options opens the
 * connection (protocol defaults to ssh), hands it to the overload that takes a connection, and
 * closes it afterwards.
 */
package com.renvelor.util;

import com.renvelor.enums.MessageEnum;
import com.renvelor.exception.LwamsException;
import com.xebialabs.overthere.CmdLine;
import com.xebialabs.overthere.ConnectionOptions;
import com.xebialabs.overthere.Overthere;
import com.xebialabs.overthere.OverthereConnection;
import com.xebialabs.overthere.OverthereFile;
import com.xebialabs.overthere.OverthereProcess;
import com.xebialabs.overthere.RuntimeIOException;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.schmizz.sshj.common.IOUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUtils {

    private static final Logger log = LoggerFactory.getLogger(CommandUtils.class);

    public static String startProcess(OverthereConnection connection, String workDir, String cmd) {
        try {
            // 1.改变工作目录
            if (StringUtils.isNotBlank(workDir)) {
                OverthereFile file = connection.getFile(workDir);
                connection.setWorkingDirectory(file);
            }
            // 2.执行unix代码
            String[] command = StringUtils.splitByWholeSeparator(cmd.trim(), " ");
            // The command is split on spaces, with runs of spaces treated as one, so "ls  -l /tmp"
            // becomes three arguments and no argument can itself contain a space.
            OverthereProcess process = connection.startProcess(CmdLine.build(command));

            // 3.输出（错误流另起线程读取，免得其缓冲区写满后进程阻塞）
            FutureTask<String> errReader = new FutureTask<>(() -> IOUtils.readFully(process.getStderr()).toString());
            new Thread(errReader).start();
            // Stdout is read on this thread while stderr drains on the other. get() then blocks
            // until stderr reaches its end, and a failure while reading it surfaces as
            // ExecutionException.
            String out = IOUtils.readFully(process.getStdout()).toString();
            String err = errReader.get();
            System.out.println("InputStream: " + out);
            System.out.println("ErrorStream: " + err);
            System.out.println("WaitFor: " + process.waitFor());

            // 4.返回结果
            JsonObject result = new JsonObject();
            // Output and error text are joined with two spaces, so an empty stderr leaves the
            // stdout text followed by two trailing spaces.
            result.put("result", out + "  " + err);
            result.put("waitFor", process.waitFor());

            return result.encode();
        } catch (InterruptedException e) {
            // 错误日志
            log.error(e.getMessage(), e);
            // 抛出异常
            throw new LwamsException(MessageEnum.SUB_TASK_REMOTE_SSH_INTERRUPTED);
        } catch (IOException | ExecutionException e) {
            // 错误日志
            log.error(e.getMessage(), e);
            // 抛出异常
            throw new LwamsException(MessageEnum.SUB_TASK_REMOTE_SSH_IO);
        }
    }

    public static String startProcess(ConnectionOptions options, String workDir, String cmd) {
        String protocol = options.get("protocol", "ssh");
        // 1.创建连接
        try (OverthereConnection connection = Overthere.getConnection(protocol, options)) {
            // 2.启动命令
            return startProcess(connection, workDir, cmd);

        } catch (RuntimeIOException e) {
            // Connection errors are returned in the same JSON shape with waitFor set to 10 instead
            // of being thrown. Interruption and stream errors from the inner overload still
            // propagate as LwamsException.
            log.error(e.getMessage(), e);
            JsonObject result = new JsonObject();
            result.put("result", e.getMessage());
            result.put("waitFor", 10);
            return result.encode();
        }
    }
}
