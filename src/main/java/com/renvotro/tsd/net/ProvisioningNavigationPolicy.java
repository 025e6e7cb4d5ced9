package com.renvotro.tsd.net;

/** Как переходить после провижининга. */
public enum ProvisioningNavigationPolicy {
    /**
     * Constant order fixes the ordinals; append new policies if ordinals are stored.
     */
    NAVIGATE_TO_LOGIN,
    STAY_ON_SAME_BASE
}
