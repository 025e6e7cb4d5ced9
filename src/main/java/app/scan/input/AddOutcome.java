/*
 * Outcomes of adding an entry: added, duplicate, or plan exceeded.
 */
package app.scan.input;

public enum AddOutcome { ADDED, DUPLICATE, PLAN_EXCEEDED }
