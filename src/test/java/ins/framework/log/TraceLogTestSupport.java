package ins.framework.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs a web application in embedded Jetty and keeps what the TRACELOG logger writes meanwhile. */
abstract class TraceLogTestSupport {

    /** A time as the trace log prints it, yyyy-MM-dd HH:mm:ss.SSS. */
    protected static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

    protected final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemErr;
    private Server server;
    private LocalConnector connector;

    @BeforeEach
    void captureErr() {
        // slf4j-simple writes to whatever System.err is at the time of the call.
        systemErr = System.err;
        // Autoflush, so each write is visible in err at once.
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        // Puts back the stream saved in captureErr, so later tests write to the real System.err.
        System.setErr(systemErr);
    }

    /** The pool has one acceptor and one worker, so successive requests run on the same thread. */
    protected void start(ServletContextHandler context) throws Exception {
        // At most two threads and at least one.
        QueuedThreadPool pool = new QueuedThreadPool(2, 1);
        pool.setReservedThreads(0);
        server = new Server(pool);
        connector = new LocalConnector(server);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    /** The response body of a GET with the given target and header lines. */
    protected String get(String target, String... headers) throws Exception {
        // HTTP/1.0 closes the connection after the response, so getResponse returns it whole.
        StringBuilder request = new StringBuilder("GET " + target + " HTTP/1.0\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        String response = connector.getResponse(request.append("\r\n").toString());
        // The body starts after the first blank line that ends the headers.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** How many entries the TRACELOG logger wrote. */
    protected int entries() {
        // Each entry is written by one logger call, so there is one marker per entry even when it
        // spans lines.
        Matcher m = Pattern.compile(" TRACELOG - ").matcher(err.toString());
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }
}
