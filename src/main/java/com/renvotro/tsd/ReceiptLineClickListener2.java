/*
 * View click listener bound to one receipt line and its adapter; on click it forwards the adapter,
 * that line and the clicked view to one of three static ReceiptLineAdapter handlers chosen by
 * mode.
 */
package com.renvotro.tsd;

import android.view.View;

public final class ReceiptLineClickListener2 implements View.OnClickListener {
        public final int mode;

        public final ReceiptItemsActivity.ReceiptLineAdapter adapter;

        public final ReceiptItemsActivity.ReceiptLine line;

        public ReceiptLineClickListener2(ReceiptItemsActivity.ReceiptLineAdapter adapter, ReceiptItemsActivity.ReceiptLine line, int i) {
            this.mode = i;
            this.adapter = adapter;
            this.line = line;
        }

        @Override
        public final void onClick(View view) {
            ReceiptItemsActivity.ReceiptLine line;
            // Mode 0 routes to the name handler, 1 to the second quantity handler, and any other
            // value, such as 2 or -1, falls to onQtyClickFromRow.
            switch (mode) {
                case 0:
                    line = this.line;
                    ReceiptItemsActivity.ReceiptLineAdapter.onNameClickFromRow(adapter, line, view);
                    break;
                case 1:
                    line = this.line;
                    ReceiptItemsActivity.ReceiptLineAdapter.onQtyClickFromRowSecond(adapter, line, view);
                    break;
                default:
                    line = this.line;
                    ReceiptItemsActivity.ReceiptLineAdapter.onQtyClickFromRow(adapter, line, view);
                    break;
            }
        }
    }
