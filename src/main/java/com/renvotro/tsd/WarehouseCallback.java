/*
 * Callback receiving either the loaded warehouse list or an error message.
 */
package com.renvotro.tsd;

import com.renvotro.tsd.net.WarehouseDto;

import java.util.List;

public interface WarehouseCallback {
    void onWarehousesLoaded(List<WarehouseDto> warehouses);
    void onWarehousesError(String error);
}
