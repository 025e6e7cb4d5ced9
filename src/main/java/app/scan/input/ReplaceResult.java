/*
 * Outcomes of a replace attempt: replaced, not found, or plan exceeded.
 */
package app.scan.input;

public enum ReplaceResult { REPLACED, NOT_FOUND, PLAN_EXCEEDED }
