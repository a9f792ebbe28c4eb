/*
 * Tests RemoteInfo's line parsing and its Linux and Windows collectors against local servers: an
 * Apache SSHD server that runs each command through /bin/sh, and a WinRmServer serving canned
 * PowerShell replies. Linux results are checked against the same commands run on this machine.
 * Both collectors are expected to fail with NumberFormatException under a wrong password. A
 * further test runs a local command that produces thousands of error lines, under a time limit.
 */
package com.renvelor.info.remoteinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvelor.util.CommandUtils;
import com.xebialabs.overthere.ConnectionOptions;
import com.xebialabs.overthere.OperatingSystemFamily;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Test;

import oshi.util.FormatUtil;
import winrm.WinRmServer;

public class RemoteInfoTest {

    @Test
    public void keysAreReadFromFreeAndLscpuLines() {
        // getInfo is never called here; the test fills soi directly and only parses.
        RemoteInfo remote = new Linux("", "", "127.0.0.1", 22);
        remote.soi.addAll(Arrays.asList(
            "               total        used        free      shared  buff/cache   available",
            "Mem:           24032        1234       20000          12        2800       22500",
            "Swap:              0           0           0"));
        // getKey("total:") is then expected to give the Mem line's second column, 24032, and free:
        // its fourth, 20000, so the names label the Mem values in order.
        remote.mapTo(new String[]{"name", "total", "used", "free", "shared", "buffers", "cached"}, 2, ":, ");
        assertEquals("24032", remote.getKey("total:"));
        assertEquals("20000", remote.getKey("free:"));

        // Lines are replaced between lookups, and getKey reads the current soi.
        remote.soi.clear();
        remote.soi.addAll(Arrays.asList("CPU(s):                   4", "On-line CPU(s) list:      0-3", "Stepping:                 r0p1"));
        // The expected "4" is the text after the key with its padding spaces removed.
        assertEquals("4", remote.getKey("CPU(s):"));
    }

    @Test
    public void linuxInfoOverSsh() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only admin/secret log in, which the wrong-password checks below rely on.
        sshd.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        // Each exec request runs on this machine through /bin/sh -c, so remote output matches what
        // run() gets locally.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
        try {
            JsonObject info = new Linux("admin", "secret", "127.0.0.1", sshd.getPort()).getInfo();

            // Logic CPUs must equal nproc on this machine.
            assertEquals(Integer.parseInt(run("nproc").trim()), (int) info.getInteger("Logic CPUs"));
            assertFalse(info.getString("CPU Model").isEmpty());
            // Row 1 of free -m is the Mem line, and column 1 is its total in MiB. For example,
            // 24032 MiB becomes 24032*1024*1024 bytes before formatting.
            String[] memory = run("free -m").split("\\R")[1].trim().split("\\s+");
            assertEquals(FormatUtil.formatBytes(Long.parseLong(memory[1]) * 1024 * 1024), info.getString("Memory Total"));
            // Disks is expected to start with a NAME header line.
            assertTrue(info.getString("Disks").startsWith("NAME"));
            assertFalse(info.getString("Network Interfaces").isEmpty());

            // A wrong password is expected to end in a failed number parse rather than an
            // authentication error.
            assertThrows(NumberFormatException.class, () -> new Linux("admin", "wrong", "127.0.0.1", sshd.getPort()).getInfo());
        } finally {
            sshd.stop();
        }
    }

    /**
     * The timeout turns a hang into a failure after 60 seconds.
     */
    @Test(timeout = 60000)
    public void commandWithLargeErrorOutputDoesNotHang() {
        ConnectionOptions options = new ConnectionOptions();
        options.set("protocol", "local");
        options.set(ConnectionOptions.OPERATING_SYSTEM, OperatingSystemFamily.UNIX);
        // ls writes one error line for each of the 3000 missing paths, enough to fill a pipe that
        // is not read; the result must still contain all 3000.
        String result = new JsonObject(CommandUtils.startProcess(options, "", "ls" + " /missing".repeat(3000))).getString("result");
        assertEquals(3000, StringUtils.countMatches(result, "/missing"));
    }

    @Test
    public void windowsInfoOverWinRm() throws Exception {
        // Each >>> line is a command text followed by the reply lines for it, and those replies
        // drive every assertion below.
        String outputs = String.join("\n",
            ">>> get-wmiobject Win32_ComputerSystem",
            "",
            "Domain              : WORKGROUP",
            "Manufacturer        : Contoso Ltd.",
            "Model               : Virtual Machine",
            ">>> get-wmiobject Win32_OperatingSystem",
            "SerialNumber    : 00330-80000-00000-AA123",
            ">>> get-wmiobject win32_Processor",
            "Name                        : Xeon Gold 6230",
            "NumberOfLogicalProcessors   : 8",
            ">>> [Environment]::TickCount",
            "90061000",
            ">>> \"{0:0.0} GiB\" -f ((get-wmiobject win32_OperatingSystem).TotalVisibleMemorySize /1MB)",
            "15.9 GiB",
            ">>> \"{0:0.0} GiB\" -f ((get-wmiobject win32_OperatingSystem).FreePhysicalMemory /1MB)",
            "7.2 GiB",
            ">>> get-wmiobject win32_logicaldisk -filter \"drivetype=3\" | foreach-object {\"{0} {1} {2:0.0}GB\" -f $_.deviceid,$_.volumename,($_.size/1GB)}",
            "C: System 126.5GB",
            "D: Data 931.5GB");
        Vertx vertx = Vertx.vertx();
        try {
            int port;
            // Port 0 gives a free port, and the socket is closed again before WinRmServer binds
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            new WinRmServer("admin", "secret", WinRmServer.parseOutputs(outputs)).start(vertx, port)
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);

            JsonObject info = new Windows("admin", "secret", "127.0.0.1", port).getInfo();
            assertEquals("Contoso Ltd.", info.getString("Manufacturer"));
            assertEquals("Virtual Machine", info.getString("Model"));
            assertEquals("00330-80000-00000-AA123", info.getString("Serial Number"));
            assertEquals("Xeon Gold 6230", info.getString("CPU Model"));
            assertEquals(8, (int) info.getInteger("Logic CPUs"));
            long booted = Instant.parse(info.getString("Booted")).toEpochMilli();
            // Booted is expected to equal now minus TickCount, 90061000 ms, allowing a minute of
            // slack.
            assertTrue(Math.abs(System.currentTimeMillis() - 90061000 - booted) < 60000);
            // 90061 seconds is 1 day, 1 hour, 1 minute and 1 second.
            assertEquals(FormatUtil.formatElapsedSecs(90061), info.getString("Uptime"));
            // Memory values come back wrapped in brackets, unlike the single-line fields above.
            assertEquals("[15.9 GiB]", info.getString("Memory Total"));
            assertEquals("[7.2 GiB]", info.getString("Memory Free"));
            // Both disk lines are kept, joined by \n.
            assertEquals("C: System 126.5GB\nD: Data 931.5GB", info.getString("Disks"));

            assertThrows(NumberFormatException.class, () -> new Windows("admin", "wrong", "127.0.0.1", port).getInfo());
        } finally {
            vertx.close();
        }
    }

    /**
     * Splits on single spaces with no shell, so only simple commands such as nproc or free -m fit.
     * stdout is read before waitFor, so a full pipe cannot block the process.
     */
    private static String run(String command) throws Exception {
        Process process = new ProcessBuilder(command.split(" ")).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
