/*
 * Starts the stub hub and node as a separate JVM that runs a single Java source file, on two ports
 * picked by binding port 0. start blocks until the child prints its ready line, keeping every
 * earlier line, then hands the output to a daemon thread that keeps appending. Tests read the
 * lines through log(), which shares one lock with the appender; close kills the child and waits
 * for it to end.
 */
package com.pelmetro.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in hub and node (stubs/FangStub.java) in its own process on free loopback ports:
 * user demo/demo123, invite FANG2026, node pc1 (token tok-pc1) with stubs/apps.json and a fresh
 * shared folder. Its printed lines (the node's input log) are kept for the tests to read.
 */
public final class Stub implements AutoCloseable {
    /**
     * Base URL of the hub, on the loopback address.
     */
    public final String hub;
    /**
     * Base URL of the node.
     */
    public final String nodeAddr;
    /**
     * Temporary directory the node serves as its shared folder; tests may write into it.
     */
    public final Path files;
    private final Process process;
    /**
     * Written first by the thread in start, then by the drain thread, and read by test threads, so
     * each access holds this object's lock.
     */
    private final List<String> log = new ArrayList<>();

    private Stub(String hub, String nodeAddr, Path files, Process process) {
        this.hub = hub;
        this.nodeAddr = nodeAddr;
        this.files = files;
        this.process = process;
    }

    /**
     * Extra arguments go after the defaults, as in the release option the settings tests pass.
     */
    public static Stub start(String... extra) throws IOException {
        int hubPort = freePort();
        int nodePort = freePort();
        Path files = Files.createTempDirectory("fang-share");
        // Uses the java launcher of the running JVM to run the source file directly; the stub
        // paths are relative to the working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/FangStub.java", "--hub", String.valueOf(hubPort), "--user", "demo:demo123",
                "--invite", "FANG2026", "--node", "id=pc1,name=Studio-PC,port=" + nodePort
                        + ",token=tok-pc1,apps=stubs/apps.json,files=" + files));
        cmd.addAll(Arrays.asList(extra));
        // Standard error is merged into the output, so start-up errors land in the log as well.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Stub stub = new Stub("http://127.0.0.1:" + hubPort, "http://127.0.0.1:" + nodePort, files, p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.equals("FangStub ready")) stub.add(line);
        // A null line means the output closed before the ready line; the message carries
        // everything printed so far.
        if (line == null) throw new IOException("stand-in did not start: " + stub.log());
        // Keeps reading so the child never blocks on a full pipe; the loop ends when the output
        // closes after close kills the process.
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) stub.add(l);
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a stub that is still running does not keep the test JVM alive.
        drain.setDaemon(true);
        drain.start();
        return stub;
    }

    private synchronized void add(String line) {
        log.add(line);
    }

    /** Everything the stand-in printed so far. */
    public synchronized String log() {
        return String.join("\n", log);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed again so the child can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        // Kills the child and waits for it, so the ports are released before the next class starts
        // its own stub.
        process.destroyForcibly();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }
}
