package ins.framework.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TraceLogFilterTest {

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final TraceLogFilter filter = new TraceLogFilter();
    private PrintStream systemErr;
    private Server server;
    private LocalConnector connector;

    @BeforeEach
    void captureErr() {
        // slf4j-simple writes to whatever System.err is at the time of the call.
        systemErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        System.setErr(systemErr);
    }

    /**
     * Jetty with the filter on /*, for REQUEST and FORWARD, as a web application registers it. The
     * pool has one acceptor and one worker, so successive requests run on the same thread.
     */
    private void start(String enable, String minTime) throws Exception {
        QueuedThreadPool pool = new QueuedThreadPool(2, 1);
        pool.setReservedThreads(0);
        server = new Server(pool);
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = new FilterHolder(filter);
        holder.setInitParameter("enable", enable);
        holder.setInitParameter("minTime", minTime);
        holder.setInitParameter("maxShowParam", "10");
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                    IOException {
                if ("/fwd".equals(req.getRequestURI())) {
                    req.getRequestDispatcher("/path").forward(req, resp);
                    return;
                }
                if (req.getParameter("tag") != null) {
                    TraceLog.record(req.getParameter("tag"));
                }
                if (req.getParameter("sleep") != null) {
                    try {
                        Thread.sleep(Long.parseLong(req.getParameter("sleep")));
                    } catch (InterruptedException e) {
                        throw new ServletException(e);
                    }
                }
                resp.getWriter().print(filter.getIpAddr(req) + "|" + req.getRemoteAddr());
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    /** The response body of a GET with the given target and header lines. */
    private String get(String target, String... headers) throws Exception {
        StringBuilder request = new StringBuilder("GET " + target + " HTTP/1.0\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        String response = connector.getResponse(request.append("\r\n").toString());
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** How many entries the TRACELOG logger wrote. */
    private int entries() {
        Matcher m = Pattern.compile(" TRACELOG - ").matcher(err.toString());
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    @Test
    void logsOneEntryForRequestAtOrOverMinTime() throws Exception {
        start("true", "100");
        get("/path?a=1&b=x&b=y&sleep=150");
        assertEquals(1, entries());
        String log = err.toString();
        assertTrue(Pattern.compile("TRACELOG - \\[/path\\] \\[(\\d+)\\]\r\n0->\\1\\(\\1ms\\) +"
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} /path parameterMap=\\{.*\\}\r\n").matcher(log)
                .find(), log);
        assertTrue(log.contains("a:1") && log.contains("b:[\"x\",\"y\"]"), log);
    }

    @Test
    void requestUnderMinTimeLogsNothingAndLeavesNothingBehind() throws Exception {
        start("true", "100");
        get("/path?tag=stale");
        assertEquals(0, entries());
        get("/path?sleep=150");
        assertEquals(1, entries());
        assertFalse(err.toString().contains("stale"), err.toString());
    }

    @Test
    void disabledFilterPassesRequestThroughWithoutLogging() throws Exception {
        start("false", "0");
        assertTrue(get("/path").contains("|"));
        assertEquals(0, entries());
    }

    @Test
    void forwardInsideTracedRequestLogsOneEntry() throws Exception {
        start("true", "0");
        get("/fwd");
        // The forward sends the response before the filter logs; the next request on the same
        // thread is answered only once that is done.
        get("/next");
        assertEquals(2, entries());
        assertTrue(err.toString().contains("[/fwd]") && err.toString().contains("[/next]"), err.toString());
    }

    @Test
    void getIpAddrPrefersForwardedHeadersOverRemoteAddress() throws Exception {
        start("false", "0");
        assertTrue(get("/path", "X-Forwarded-For: a, b").startsWith("a|"));
        assertTrue(get("/path", "X-Forwarded-For: unknown", "Proxy-Client-IP: p").startsWith("p|"));
        String[] noHeader = get("/path").split("\\|");
        assertEquals(noHeader[1], noHeader[0]);
    }
}
