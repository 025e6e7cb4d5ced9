/*
 * Immutable set of four double quantities plus a raw list, compared and hashed by value. equals
 * and hashCode both work on the exact bit patterns of the doubles, so the two stay consistent. Any
 * two Positions with the same numbers and an equal list are interchangeable as map keys.
 */
package app.scan.input;

import java.util.ArrayList;

public final class Position {

    public final double plan;
    public final double serverFact;
    public final double serverMine;
    public final double ownLocal;
    public final ArrayList addedLocal;

    public
    Position(double plan, double serverFact, double serverMine, double ownLocal, ArrayList addedLocal) {
        this.plan = plan;
        this.serverFact = serverFact;
        this.serverMine = serverMine;
        this.ownLocal = ownLocal;
        this.addedLocal = addedLocal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Position)) {
            return false;
        }
        Position other = (Position) o;
        // Double.compare rather than == makes NaN equal to NaN and 0.0 differ from -0.0, matching
        // the doubleToLongBits hashing below.
        if (Double.compare(plan, other.plan) != 0) {
            return false;
        }
        if (Double.compare(serverFact, other.serverFact) != 0) {
            return false;
        }
        if (Double.compare(serverMine, other.serverMine) != 0) {
            return false;
        }
        if (Double.compare(ownLocal, other.ownLocal) != 0) {
            return false;
        }
        // addedLocal must be non-null here and in hashCode, or a NullPointerException is thrown.
        return addedLocal.equals(other.addedLocal);
    }

    @Override
    public int hashCode() {
        long planBits = Double.doubleToLongBits(plan);
        long factBits = Double.doubleToLongBits(serverFact);
        long mineBits = Double.doubleToLongBits(serverMine);
        long ownBits = Double.doubleToLongBits(ownLocal);
        // Folds 64 bits to 32 by XORing the halves; 1.0 has bits 0x3FF0000000000000, giving
        // 0x3FF00000.
        int result = (int) (planBits ^ (planBits >>> 32));
        result = result * 31 + (int) (factBits ^ (factBits >>> 32));
        result = result * 31 + (int) (mineBits ^ (mineBits >>> 32));
        result = result * 31 + (int) (ownBits ^ (ownBits >>> 32));
        return result * 31 + addedLocal.hashCode();
    }

    @Override
    public String toString() {
        return "Position(plan=" + plan + ", serverFact=" + serverFact + ", serverMine=" + serverMine
                + ", ownLocal=" + ownLocal + ", addedLocal=" + addedLocal + ")";
    }

}
