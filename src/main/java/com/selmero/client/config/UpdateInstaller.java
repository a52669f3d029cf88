/*
 * Downloads an update into the user dir and launches it as a separate Java process. All the work
 * happens on one background thread, so installUpdate returns at once. The child is started with
 * the java binary of this JVM's own java.home, so it runs on the same runtime.
 */
package com.selmero.client.config;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateInstaller {
    private static final Logger logger = LoggerFactory.getLogger(UpdateInstaller.class);

    /**
     * Downloads url into the user dir as fileName and starts it with "java -jar" and args, on a
     * thread of its own.
     */
    public static void installUpdate(String url, String fileName, String args) {
        new Thread(() -> {
            File target = new File(Config.INST.getUserDir(), fileName);
            try {
                logger.info("Downloading update " + url + " to " + target);
                // BodyHandlers.ofFile writes the body to target whatever the status is, so the
                // status is only checked after the file has been written.
                HttpResponse<java.nio.file.Path> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofFile(target.toPath()));
                if (response.statusCode() != 200) {
                    logger.error("Update download failed: HTTP " + response.statusCode());
                    return;
                }
                // Extra args are split at runs of whitespace, so an argument cannot contain a
                // space; e.g. "--mode full" becomes "--mode" and "full".
                List<String> cmd = new ArrayList<>(List.of(
                        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", target.getPath()));
                if (!args.isBlank()) {
                    cmd.addAll(Arrays.asList(args.trim().split("\\s+")));
                }
                logger.info("Starting update: " + cmd);
                // The child is not waited for, and it shares this process's standard streams
                // through inheritIO.
                new ProcessBuilder(cmd).inheritIO().start();
            } catch (Exception e) {
                // Any failure is only logged, including a malformed url rejected by URI.create or
                // a failed process start.
                logger.error("Update failed", e);
            }
        }, "UpdateInstaller").start();
    }
}
