/*
 * Stand-in for the installer runtime's launcher API, not the real one: it exists so the client
 * builds and runs without the installer. launchApplication runs the command that the system
 * property "install4j.launcher.<id>" names, and throws IOException when none is set.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationLauncher {

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public static void launchApplication(String id, String[] args, boolean wait, Callback callback) throws IOException {
        String command = System.getProperty("install4j.launcher." + id);
        if (command == null) {
            throw new IOException("No launcher " + id + ": set the system property install4j.launcher." + id);
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (wait) {
            try {
                int exitValue = process.waitFor();
                if (callback != null) {
                    callback.exited(exitValue);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
        }
    }
}
