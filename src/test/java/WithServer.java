import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The tests of a class that extends this run against a fresh stand-in server. */
public abstract class WithServer {

    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Phone.stopServer();
    }
}
