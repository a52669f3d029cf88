/*
 * Talks to the service server with JSON POST requests, always sent to the first stored proxy.
 * initConnect sends the device id to /connect, plus the user's email and pass hash when both are
 * stored. It keeps the returned session, rates and no-GPU advice in volatile fields, saves any
 * remote client config, and then sets handshakeComplete. status sends whatever session the last
 * connect stored, which is null before any connect or after a drop. Connect retries and logouts
 * run on a daemon executor, and reconnect makes sure only one retry loop runs at a time.
 */
package com.selmero.client.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.Root;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.model.Rates;
import com.selmero.common.model.RemoteClientConfig;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service client over HTTP and JSON, at the current proxy.
 */
public class ServiceClient implements ServiceClientIfc {
    private static final Logger logger = LoggerFactory.getLogger(ServiceClient.class);
    /**
     * Seconds between connect attempts in initConnectAsync, and also the delay before a
     * reconnect's first attempt.
     */
    private static final int RETRY_SECONDS = 5;

    /**
     * True from a successful initConnect until dropCurrentSession or reconnect clears it.
     */
    public final BooleanProperty handshakeComplete = new SimpleBooleanProperty(false);

    /**
     * Opening a connection may take at most 5 s; post also gives each request its own 10 s
     * timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Ignores reply fields that the model classes lack, so replies with extra fields still parse.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Cached pool of daemon threads named ServiceConnect; the connect loops and logouts running
     * here never keep the JVM alive at exit.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ServiceConnect");
        thread.setDaemon(true);
        return thread;
    }));

    /**
     * Written on executor threads and read by callers of status, hence volatile.
     */
    private volatile String session;
    private volatile Rates rates;
    private volatile NoGpuAdvice noGpuAdvice;
    /**
     * Set while a reconnect loop runs and cleared by a listener when its future completes.
     */
    private volatile boolean reconnecting;

    @Override
    public URI getCurProxy() {
        // Reads the proxy list from the stored Root on every call, so a changed list takes effect
        // on the next request; an empty list makes get(0) throw.
        return URI.create(WorldManager.getInstance().getStorage().get().proxies.get(0));
    }

    /**
     * Maps the reply status: 404 becomes NoSuchUserException, 403 becomes
     * IncorrectPasswordException, any other non-200 becomes IOException, and 200 gives the parsed
     * body. Both login exceptions quote body's email, which is null for calls that send none.
     */
    private JsonNode post(String path, Map<String, Object> body)
            throws IOException, NoSuchUserException, IncorrectPasswordException {
        HttpRequest request = HttpRequest.newBuilder(getCurProxy().resolve(path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        if (response.statusCode() == 404) {
            throw new NoSuchUserException("No such user: " + body.get("email"));
        }
        if (response.statusCode() == 403) {
            throw new IncorrectPasswordException("Incorrect password for " + body.get("email"));
        }
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from " + path);
        }
        return mapper.readTree(response.body());
    }

    @Override
    public void initConnect() throws IOException, NoSuchUserException, IncorrectPasswordException {
        WorldManager wm = WorldManager.getInstance();
        Root root = wm.getStorage().get();
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", wm.getDeviceId());
        // The request is a login only when both values are stored; if either is missing, both keys
        // are sent as null.
        boolean asUser = root.userEmail != null && root.passHash != null;
        body.put("email", asUser ? root.userEmail : null);
        body.put("passHash", asUser ? root.passHash : null);
        logger.info("Connecting to " + getCurProxy() + (asUser ? " as " + root.userEmail : " anonymously"));
        JsonNode reply = post("/connect", body);
        session = reply.get("session").asText();
        rates = mapper.treeToValue(reply.get("rates"), Rates.class);
        noGpuAdvice = mapper.treeToValue(reply.get("noGpuAdvice"), NoGpuAdvice.class);
        RemoteClientConfig remoteConfig = mapper.treeToValue(reply.get("remoteClientConfig"), RemoteClientConfig.class);
        // Only a non-null config replaces the stored one and triggers a save; otherwise the stored
        // config stays as it is.
        if (remoteConfig != null) {
            root.remoteClientConfig = remoteConfig;
            wm.getStorage().save();
        }
        // Set last, so anything reacting to the handshake finds the session, rates, advice and
        // saved config already in place.
        handshakeComplete.set(true);
        logger.info("Connected, session " + session);
    }

    @Override
    public ListenableFuture<Boolean> initConnectAsync(int delaySeconds) {
        // Only IOException is retried; NoSuchUserException or IncorrectPasswordException ends the
        // loop and fails the future. Example: initConnectAsync(5) with two network failures makes
        // its first attempt at about 5 s and succeeds on the third at about 15 s.
        return executor.submit(() -> {
            Utils.sleep(delaySeconds * 1000L);
            while (true) {
                try {
                    initConnect();
                    return true;
                } catch (IOException e) {
                    logger.warn("Can't connect, retrying in " + RETRY_SECONDS + " s: " + e);
                    Utils.sleep(RETRY_SECONDS * 1000L);
                }
            }
        });
    }

    /**
     * After a lost session: marks the handshake incomplete and connects again in the background,
     * once at a time.
     */
    public void reconnect() {
        // Cleared before the guard, so even a call that finds a reconnect already running marks
        // the handshake as lost.
        handshakeComplete.set(false);
        if (reconnecting) {
            return;
        }
        reconnecting = true;
        // The listener runs whether the future succeeds or fails, so a login failure also allows a
        // later reconnect.
        initConnectAsync(RETRY_SECONDS).addListener(() -> reconnecting = false, executor);
    }

    @Override
    public String loginWithPlainPassword(String email, String password)
            throws IOException, NoSuchUserException, IncorrectPasswordException {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        return post("/login", body).get("passHash").asText();
    }

    @Override
    public void dropCurrentSession() {
        // The session and handshake are cleared at once on the caller's thread. Only the logout
        // for the old session runs in the background, and its failure is only logged.
        String dropped = session;
        session = null;
        handshakeComplete.set(false);
        if (dropped == null) {
            return;
        }
        executor.submit(() -> {
            try {
                post("/logout", new HashMap<>(Map.of("session", dropped)));
            } catch (Exception e) {
                logger.warn("Logout failed: " + e);
            }
        });
    }

    @Override
    public Status status(double cpuHashrate, double gpuHashrate) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("session", session);
        body.put("hashrates", Map.of("cpu", cpuHashrate, "gpu", gpuHashrate));
        try {
            return mapper.treeToValue(post("/status", body), Status.class);
        } catch (NoSuchUserException | IncorrectPasswordException e) {
            throw new IOException(e);
        }
    }

    /**
     * Null until an initConnect stores a value.
     */
    public Rates getRates() {
        return rates;
    }

    public NoGpuAdvice getNoGpuAdvice() {
        return noGpuAdvice;
    }
}
