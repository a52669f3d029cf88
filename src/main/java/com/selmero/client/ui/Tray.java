/*
 * Owns one AWT tray icon: setupSystray loads the 16x16 icon resource and adds it to the system
 * tray, displayMessage shows notifications on it, and stop removes it. Until setup succeeds, or
 * after stop, the icon is null; displayMessage and stop then do nothing and getTrayIcon returns
 * null.
 */
package com.selmero.client.ui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The icon in the system tray.
 */
public class Tray {
    private static final Logger logger = LoggerFactory.getLogger(Tray.class);

    private TrayIcon trayIcon;

    /**
     * Throws where the system has no tray.
     */
    public void setupSystray() throws AWTException, IOException {
        // Fails with the unchecked UnsupportedOperationException, not AWTException, when there is
        // no tray.
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException("The system tray is not supported");
        }
        Image image = ImageIO.read(Tray.class.getResource("/com/selmero/client/ui/icon-1/favicon-16x16.png"));
        trayIcon = new TrayIcon(image);
        // Scales the 16x16 image to whatever size the tray uses.
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);
        logger.info("Tray icon added");
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * Does nothing without a tray icon.
     */
    public void displayMessage(String title, String text, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, text, type);
        }
    }

    public void stop() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            // Cleared so that a second stop or a later displayMessage does nothing.
            trayIcon = null;
        }
    }
}
