/*
 * Wraps a process launch with callbacks delivered asynchronously. run builds the command from the
 * Exec plus blank-separated args, starts the process and registers it in LIVE so the shutdown hook
 * can kill it. It then starts two reader threads and a waiter thread. The waiter waits for the
 * exit and for both readers to finish, and only then sets exitCode and exited and calls onExit, so
 * onExit follows the last onOutputLine. Subclasses plug in through envVars, onOutputLine and
 * onExit.
 */
package com.selmero.client.exetools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an Exec as a process: run returns at once, the output lines and the exit are handed to
 * onOutputLine and onExit on background threads. A process still running when the JVM ends is
 * killed.
 */
public class ExecProcess {
    /**
     * Holds processes that were started and whose exit has not yet been seen. It is a concurrent
     * set because run, the waiter threads and the shutdown hook all touch it from different
     * threads.
     */
    private static final Set<ExecProcess> LIVE = ConcurrentHashMap.newKeySet();
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> LIVE.forEach(ExecProcess::kill), "exec-kill"));
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected final Exec exec;
    private volatile Process process;
    /**
     * exited stays false and exitCode stays -1 until an exit or a launch failure is recorded.
     */
    private volatile boolean exited;
    private volatile int exitCode = -1;

    public ExecProcess(Exec exec) {
        this.exec = exec;
    }

    protected Map<String, String> envVars() {
        return Collections.emptyMap();
    }

    public void run(String args) {
        List<String> cmd = new ArrayList<>(exec.getCommand());
        // args must not be null. A blank string adds nothing to the command.
        if (!args.isBlank()) {
            cmd.addAll(Arrays.asList(args.trim().split("\\s+")));
        }
        getLogger().info("Starting " + cmd);
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // These variables are added on top of the inherited environment and replace any with
            // the same name.
            builder.environment().putAll(envVars());
            process = builder.start();
            LIVE.add(this);
        } catch (IOException e) {
            getLogger().error("Can't start " + cmd, e);
            exitCode = -1;
            exited = true;
            onExit(exitCode);
            return;
        }
        // The process is captured locally, so the readers and the waiter keep working on this
        // process even if a later run overwrites the field.
        Process p = process;
        Thread out = readLines(p.getInputStream(), true);
        Thread err = readLines(p.getErrorStream(), false);
        Thread waiter = new Thread(() -> {
            try {
                int code = p.waitFor();
                LIVE.remove(this);
                // Both readers are joined before the exit is published, so every output line is
                // delivered before onExit runs.
                out.join();
                err.join();
                exitCode = code;
                exited = true;
                getLogger().info("Process exited with code " + code);
                onExit(code);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "exec-wait");
        waiter.setDaemon(true);
        waiter.start();
    }

    private Thread readLines(InputStream in, boolean stdOut) {
        Thread thread = new Thread(() -> {
            // Output is decoded as UTF-8. The loop ends when the process closes the stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    onOutputLine(line, stdOut);
                }
            } catch (IOException e) {
                // A stream closed under the reader, for example by kill, ends reading without
                // reporting an error.
                getLogger().debug("Output closed", e);
            }
        }, stdOut ? "exec-out" : "exec-err");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Each line the process prints; logged by default.
     */
    protected void onOutputLine(String line, boolean stdOut) {
        getLogger().info((stdOut ? "out: " : "err: ") + line);
    }

    protected void onExit(int exitCode) {
    }

    public boolean isExited() {
        return exited;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void kill() {
        Process p = process;
        if (p != null) {
            // The descendants are asked to terminate before the process itself, while they can
            // still be found through it as its descendants.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }

    public Logger getLogger() {
        return logger;
    }
}
