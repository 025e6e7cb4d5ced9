/*
 * Four outcomes for an add attempt, including empty-GUID rejection.
 */
package app.scan.input;

public enum AddResult { ADDED, EMPTY_GUID, DUPLICATE, OTHER_NOMENCLATURE }
