/*
 * Dialog button listener whose mode chooses which activity's static value onClick reads; the
 * dialog and button index don't affect the branch.
 */
package com.renvotro.tsd;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {

        /**
         * Set once in the constructor; 0 selects the PackingListActivity branch, any other value
         * the PickingItemsActivity one.
         */
        public final int mode;

        public DialogCloseListener(int i) {
            this.mode = i;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            // Only reads a static field of the activity class
            int defaultIndex;
            switch (mode) {
                case 0:
                    defaultIndex = PackingListActivity.defaultIndex;
                    return;
                default:
                    int noFlags = PickingItemsActivity.NO_FLAGS;
                    return;
            }
        }
    }
