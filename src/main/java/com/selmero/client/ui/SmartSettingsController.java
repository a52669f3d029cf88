/*
 * Dialog controller that loads the stored default smart plan into five integer spinners, showing
 * minutes and whole percents. On save it converts the spinner values back into a new schedule
 * holding one smart plan. The spinners are public fields that the FXML loader fills before
 * initialize runs. setDialog must be called before either button is pressed, because both handlers
 * close that stage.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.Root;
import com.selmero.common.util.NoObfuscate;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The smart plan's settings: idle minutes before full power, and the full and light powers.
 */
@NoObfuscate
public class SmartSettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SmartSettingsController.class);

    public Spinner<Integer> idleMinutes;
    public Spinner<Integer> fullCpu;
    public Spinner<Integer> fullGpu;
    public Spinner<Integer> lightCpu;
    public Spinner<Integer> lightGpu;

    private Stage dialog;

    @FXML
    private void initialize() {
        logger.info("UI: initialize");
        MiningPlan.Smart smart = WorldManager.getInstance().getStorage().get().smartMiningPlan.defaultPlan.smart;
        // Integer division drops spare seconds: 150 s shows as 2 minutes, and saving then writes
        // back 120 s.
        idleMinutes.getValueFactory().setValue(smart.idleSeconds / 60);
        fullCpu.getValueFactory().setValue(percents(smart.full.getCpu()));
        // Only the first GPU's power is shown and edited.
        fullGpu.getValueFactory().setValue(percents(smart.full.getGpu(0)));
        lightCpu.getValueFactory().setValue(percents(smart.light.getCpu()));
        lightGpu.getValueFactory().setValue(percents(smart.light.getGpu(0)));
    }

    private static int percents(double power) {
        // Rounds instead of truncating: 0.29 * 100 is 28.999999999999996, which becomes 29 and not
        // 28.
        return (int) Math.round(power * 100);
    }

    public void setDialog(Stage dialog) {
        this.dialog = dialog;
    }

    /**
     * Stores the smart plan, and applies it when the plan in use is smart.
     */
    public void savePressed(ActionEvent actionEvent) {
        logger.info("UI: savePressed");
        WorldManager wm = WorldManager.getInstance();
        Root root = wm.getStorage().get();
        // Divides by 100d so that 50 becomes 0.5 and not 0 by integer division; 3 minutes become
        // 180 idle seconds.
        root.smartMiningPlan = new PlanSchedule(new MiningPlan(new MiningPlan.Smart(
                idleMinutes.getValue() * 60,
                new MiningPlan.Power(fullCpu.getValue() / 100d, fullGpu.getValue() / 100d),
                new MiningPlan.Power(lightCpu.getValue() / 100d, lightGpu.getValue() / 100d))));
        // When the smart plan is in use, the new schedule goes to setNewMiningPlan at once;
        // otherwise it is only saved to storage.
        if (wm.getMiningPlan().isSmart()) {
            wm.setNewMiningPlan(root.smartMiningPlan);
        } else {
            wm.getStorage().save();
        }
        dialog.close();
    }

    public void cancelPressed(ActionEvent actionEvent) {
        logger.info("UI: cancelPressed");
        dialog.close();
    }
}
