/*
 * Five distinct shared instances with no state of their own, each usable as both a MatchSet and a
 * LookupKey.
 */
package app.scan.input;

public final class StepKind implements MatchSet, LookupKey {
    public static final StepKind primary = new StepKind();
    public static final StepKind secondary = new StepKind();
    public static final StepKind tertiary = new StepKind();
    public static final StepKind quaternary = new StepKind();
    public static final StepKind quinary = new StepKind();
}
