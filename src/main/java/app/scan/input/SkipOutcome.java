/*
 * Two distinct shared instances, first and second.
 */
package app.scan.input;

public final class SkipOutcome extends TsdHelpers {
    public static final SkipOutcome first = new SkipOutcome();
    public static final SkipOutcome second = new SkipOutcome();
}
