/*
 * Closed set of three reply actions, usable as switch cases.
 */
package com.renvotro.tsd.net;

public enum ReplyAction {
    SEED,
    PENDING,
    QUIET
}
