package com.renvotro.tsd.stub;

/** What the server stand-in pushes to /picking or /placement when their orders change, for changes a test makes itself. */
public final class OrderSockets {

    private OrderSockets() {
    }

    /** [area] "picking" or "placement": its order list frame to the warehouse's screens. */
    public static void push(WarehouseServer server, String area, String warehouse) {
        server.sockets().broadcast("/" + area, warehouse, OrderListRoutes.listFrame(
                server.state(), area + "_orders", area + "_update", warehouse));
    }
}
