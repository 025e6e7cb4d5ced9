package app.scan.input;

import d0.FileUtils;
import g1.Config;

public abstract class ScanDefaults {

    /**
     * Built once at class initialisation from ConfigParts.base and ConfigParts.extra.
     */
    public static final Config defaultScanOptions = FileUtils.combine(ConfigParts.base, ConfigParts.extra);
}
