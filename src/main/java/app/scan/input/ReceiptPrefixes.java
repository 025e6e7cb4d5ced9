/*
 * Fixed list of six prefix strings, each ending in a colon.
 */
package app.scan.input;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ReceiptPrefixes {

    public static final List<String> prefixes = CollectionsKt.listOf(new String[]{"login:", "store:", "picking:", "order:", "receipt:", "placement:"});
}
