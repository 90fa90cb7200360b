import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the server replacement (stubs/server) in the test JVM before the tests, on the port
 * that surefire's http.proxyPort names, so the app's own URLs reach it through the proxy setting.
 */
public class ServerStarter extends RunListener {
    private static boolean started;

    @Override
    public synchronized void testRunStarted(Description description) throws Exception {
        if (!started) {
            Server.start(Integer.parseInt(System.getProperty("http.proxyPort")));
            started = true;
        }
    }
}
