package com.selmero.client.ui;

import com.selmero.common.util.NoObfuscate;

import javafx.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first screen of a new installation: a short welcome and a Start button that opens the
 * benchmark.
 */
@NoObfuscate
public class WelcomeScreenController extends AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeScreenController.class);

    public void startPushed(ActionEvent actionEvent) {
        logger.info("UI: startPushed: proceed to BenchScreen");
        MainApp.INST.setScreen("BenchScreen");
    }

    @Override
    Logger getLogger() {
        return logger;
    }
}
