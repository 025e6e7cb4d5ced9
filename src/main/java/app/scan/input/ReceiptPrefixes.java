package app.scan.input;

import java.util.List;

import f1.ListFactory;

public abstract class ReceiptPrefixes {

    /**
     * Fixed list in the order written; every entry ends with a colon.
     */
    public static final List prefixes = ListFactory.listOf(new String[]{"login:", "store:", "picking:", "order:", "receipt:", "placement:"});
}
