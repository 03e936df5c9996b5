package ir.torravel.prestashop;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.Host;
import webservice.ShopServer;

/**
 * Starts the web-service replacement in-process on the manifest's port before each test, and
 * drives the app through the host (stubs/host) as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Host host;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        host = new Host();
        server = host.startServer();
    }

    @After
    public void stopServer() {
        host.stop();
    }
}
