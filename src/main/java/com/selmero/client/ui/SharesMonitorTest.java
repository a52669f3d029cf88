/*
 * Manual harness for SharesMonitor. Test shows a monitor in a window, and a background thread
 * feeds its four paths random values in [0, 6) every second while printing visibility state.
 * Closing the window swaps in an empty scene, and a scheduler shows the window again every 20
 * seconds, so the monitor can be watched across hide and show cycles.
 */
package com.selmero.client.ui;

import com.selmero.common.util.Utils;
import com.selmero.fx.SharesMonitor;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class SharesMonitorTest {
	public static class Test extends Application {
		@Override
		public void start(Stage primaryStage) throws Exception {
			// With implicit exit off, closing the window leaves the app running so the periodic
			// show can reopen it.
			Platform.setImplicitExit(false);

			SharesMonitor monitor = new SharesMonitor(MainApp.getResourceBundle());
			Scene scene = new Scene(monitor);
			primaryStage.setScene(scene);
			primaryStage.show();

			new Thread(() -> {
				Random random = new Random();
				while (true) {
					System.out.println(monitor.isVisible() + ", " + monitor.getScene().getWindow() + ", " + primaryStage.isShowing());
					monitor.startShare(monitor.cpuPath, 6 * random.nextDouble());
					monitor.startShare(monitor.gpuPath, 6 * random.nextDouble());
					monitor.startShare(monitor.devicesPath, 6 * random.nextDouble());
					monitor.startShare(monitor.friendsPath, 6 * random.nextDouble());
					Utils.sleep(1000);
				}
			}).start();
			// The close handler replaces the scene with an empty pane, detaching the monitor from
			// the window.
			primaryStage.setOnCloseRequest(event -> primaryStage.setScene(new Scene(new Pane())));
			Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
				System.out.println("SHOW");
				Platform.runLater(primaryStage::show);
			}, 20, 20, TimeUnit.SECONDS);
		}

		public static void main(String[] args) throws Exception {
			// Runs under the US locale.
			Locale.setDefault(Locale.US);
			launch(args);
		}
	}
}
