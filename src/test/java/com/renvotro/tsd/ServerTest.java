/*
 * Gives each subclass a fresh WarehouseServer, started before every test and shut down after it,
 * in the protected field server.
 */
package com.renvotro.tsd;

import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run against the server stand-in: a fresh one on 127.0.0.1 for each test. */
public abstract class ServerTest {

    protected WarehouseServer server;

    @Before
    public void serverUp() throws Exception {
        server = WarehouseServer.start(0);
    }

    @After
    public void serverDown() throws Exception {
        server.shutdown();
    }
}
