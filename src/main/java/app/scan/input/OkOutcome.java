/*
 * Result value carrying a list of plans and two skip counters, with value-based equals, hashCode
 * and toString over all three fields.
 */
package app.scan.input;

import java.util.ArrayList;

public final class OkOutcome extends TsdHelpers {
    public final ArrayList<Plan> plans;
    public final int skippedNoSeries;
    public final int skippedQuantity;

    public OkOutcome(ArrayList<Plan> plans, int skippedNoSeries, int skippedQuantity) {
        this.plans = plans;
        this.skippedNoSeries = skippedNoSeries;
        this.skippedQuantity = skippedQuantity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OkOutcome)) {
            return false;
        }
        OkOutcome other = (OkOutcome) o;
        // ArrayList.equals compares elements pairwise in order, so the same plans in another order
        // are unequal.
        if (!plans.equals(other.plans)) {
            return false;
        }
        if (skippedNoSeries != other.skippedNoSeries) {
            return false;
        }
        return skippedQuantity == other.skippedQuantity;
    }

    @Override
    public int hashCode() {
        // Combines fields with multiplier 31; for plans hash 1, counters 2 and 3: (1*31+2)*31+3 =
        // 1026.
        return (plans.hashCode() * 31 + skippedNoSeries) * 31 + skippedQuantity;
    }

    @Override
    public String toString() {
        return "Ok(plans=" + plans + ", skippedNoSeries=" + skippedNoSeries + ", skippedQuantity="
                + skippedQuantity + ")";
    }

}
