/*
 * Builds, once at class load, an ordinal-indexed lookup table that maps each handled HandleOutcome
 * to a 1-based case label.
 */
package com.renvotro.tsd.scan;

import com.renvotro.tsd.net.ProvisioningController;

/**
 * Switch case indices for ProvisioningController.HandleOutcome constants.
 */
public abstract class HandleOutcomeSwitchMap {
    public static final int[] $SwitchMap$com$renvotro$tsd$net$ProvisioningController$HandleOutcome;

    static {
        // Sized by values().length so every ordinal has a slot; unlisted constants stay 0, the
        // default case.
        int[] indices = new int[ProvisioningController.HandleOutcome.values().length];
        try {
            indices[ProvisioningController.HandleOutcome.IGNORED_BUSY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ProvisioningController.HandleOutcome.REJECTED_INVALID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ProvisioningController.HandleOutcome.PROCESSING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$renvotro$tsd$net$ProvisioningController$HandleOutcome = indices;
    }
}
