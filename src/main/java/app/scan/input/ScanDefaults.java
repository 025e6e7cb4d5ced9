/*
 * Comparator for TopologyRack values.
 */
package app.scan.input;

import com.renvotro.tsd.net.TopologyRack;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public abstract class ScanDefaults {

    /**
     * Orders by ConfigParts.base, and uses ConfigParts.extra only to break ties.
     */
    public static final Comparator<TopologyRack> defaultScanOptions = ComparisonsKt.compareBy(ConfigParts.base, ConfigParts.extra);
}
