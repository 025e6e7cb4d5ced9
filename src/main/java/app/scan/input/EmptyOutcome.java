/*
 * One shared instance, created when the class loads.
 */
package app.scan.input;

public final class EmptyOutcome extends TsdHelpers {
    public static final EmptyOutcome instance = new EmptyOutcome();
}
