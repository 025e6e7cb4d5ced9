/*
 * Holds a series adapter and the row position captured at construction, and hands that position
 * back to the adapter's onRowClick on each click.
 */
package com.renvotro.tsd;

import android.view.View;

/** Click listener for a series row; the mode selects which adapter handler runs. */
public final class SeriesClickListener implements View.OnClickListener {

        public final int mode;
        public final NomenclatureItemActivity.SeriesAdapter adapter;
        public final int position;

        public SeriesClickListener(NomenclatureItemActivity.SeriesAdapter adapter, int position, int i) {
            this.mode = i;
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void onClick(View view) {
            // Both branches call onRowClick with the same stored position, so the click result is
            // the same for every mode.
            switch (mode) {
                case 0:
                    adapter.onRowClick(position);
                    break;
                default:
                    adapter.onRowClick(position);
                    break;
            }
        }
    }
