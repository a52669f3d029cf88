package com.selmero.client.service;

import com.selmero.client.logic.WorldManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts stubs/server/ServiceStandIn.java on free ports and points the client's storage at it.
 */
public class StandInServer implements AutoCloseable {
    public final int port;
    private final Process process;

    public StandInServer() throws Exception {
        port = freePort();
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ServiceStandIn.java", "--port", String.valueOf(port), "--users", "stubs/server/users.txt")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        WorldManager.getInstance().getStorage().get().proxies = List.of("http://127.0.0.1:" + port);
    }

    /**
     * A port whose two pool ports above it are free too.
     */
    private static int freePort() throws Exception {
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try (ServerSocket xmr = new ServerSocket(port + 1); ServerSocket eth = new ServerSocket(port + 2)) {
                return port;
            } catch (Exception e) {
                // taken, try another
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
