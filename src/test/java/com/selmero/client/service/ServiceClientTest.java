package com.selmero.client.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.Root;
import com.selmero.common.model.Currency;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceClientTest {
    private final WorldManager wm = WorldManager.getInstance();
    private final ServiceClient service = wm.getService();

    @Test
    void loginErrorsAndSuccess() throws Exception {
        try (StandInServer server = new StandInServer()) {
            assertThrows(NoSuchUserException.class, () -> service.loginWithPlainPassword("nobody@example.com", "x"));
            assertThrows(IncorrectPasswordException.class, () -> service.loginWithPlainPassword("alice@example.com", "wrong"));

            Root root = wm.getStorage().get();
            root.userEmail = "alice@example.com";
            root.passHash = service.loginWithPlainPassword("alice@example.com", "alice123");
            service.initConnect();
            assertTrue(service.handshakeComplete.get());
            assertTrue(wm.getCurrentRates().hashCost(Currency.XMR, Currency.USD) > 0);

            root.passHash = "stale";
            assertThrows(IncorrectPasswordException.class, service::initConnect);
        } finally {
            wm.getStorage().get().passHash = null;
        }
    }

    @Test
    void serverDownFailsToConnect() {
        wm.getStorage().get().proxies = List.of("http://127.0.0.1:1");
        assertThrows(IOException.class, service::initConnect);
    }
}
