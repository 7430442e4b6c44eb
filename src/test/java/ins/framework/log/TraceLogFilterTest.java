/*
 * Tests TraceLogFilter alone, in front of a plain servlet in embedded Jetty. The servlet forwards
 * /fwd to /path, records a tag from the tag parameter, sleeps for the sleep parameter, and prints
 * the filter's client address beside the raw remote address. The tests check that only requests
 * reaching minTime are logged, that a short request's tag does not leak into a later entry, that a
 * disabled filter logs nothing, that a forward yields one entry, and how getIpAddr picks an
 * address from headers.
 */
package ins.framework.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class TraceLogFilterTest extends TraceLogTestSupport {

    /**
     * This single instance is handed to the FilterHolder, so the servlet calls getIpAddr on the
     * same object Jetty initialises.
     */
    private final TraceLogFilter filter = new TraceLogFilter();

    /** The filter on /*, for REQUEST and FORWARD, as a web application registers it. */
    private void start(String enable, String minTime) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = new FilterHolder(filter);
        holder.setInitParameter("enable", enable);
        holder.setInitParameter("minTime", minTime);
        holder.setInitParameter("maxShowParam", "10");
        // FORWARD is registered as well, so the /fwd test can check that the forwarded pass adds
        // no second entry.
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
        start(context);
    }

    @Test
    void logsOneEntryForRequestAtOrOverMinTime() throws Exception {
        start("true", "100");
        get("/path?a=1&b=x&b=y&sleep=150");
        assertEquals(1, entries());
        String log = err.toString();
        // Expects a header line with the URI and a duration in brackets. The next line starts with
        // "0->", repeats that duration through the backreference as "Nms", and ends with a
        // timestamp, the URI and its parameters.
        assertTrue(Pattern.compile("TRACELOG - \\[/path\\] \\[(\\d+)\\]\r\n0->\\1\\(\\1ms\\) +" + DATE
                + " /path parameterMap=\\{.*\\}\r\n").matcher(log).find(), log);
        // The single-valued a prints bare, and the multi-valued b prints as a quoted list.
        assertTrue(log.contains("a:1") && log.contains("b:[\"x\",\"y\"]"), log);
    }

    @Test
    void requestUnderMinTimeLogsNothingAndLeavesNothingBehind() throws Exception {
        // The first request records the tag "stale" but ends under 100 ms, so nothing is logged.
        // The second runs on the same worker thread and must not carry that tag.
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
        // One entry for each top-level request; the forward to /path adds none.
        assertEquals(2, entries());
        assertTrue(err.toString().contains("[/fwd]") && err.toString().contains("[/next]"), err.toString());
    }

    @Test
    void getIpAddrPrefersForwardedHeadersOverRemoteAddress() throws Exception {
        start("false", "0");
        // From a comma list in X-Forwarded-For, the first address, a, is used.
        assertTrue(get("/path", "X-Forwarded-For: a, b").startsWith("a|"));
        // A value of "unknown" in X-Forwarded-For is passed over in favour of Proxy-Client-IP.
        assertTrue(get("/path", "X-Forwarded-For: unknown", "Proxy-Client-IP: p").startsWith("p|"));
        String[] noHeader = get("/path").split("\\|");
        // With neither header, the filter's answer equals the remote address.
        assertEquals(noHeader[1], noHeader[0]);
    }
}
