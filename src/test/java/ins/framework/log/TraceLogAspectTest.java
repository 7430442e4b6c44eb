/*
 * Runs the example web application in embedded Jetty and checks the indented lines the aspect
 * writes for one request. The tests cover nested service calls, a recorded tag, how arguments are
 * rendered, a failing call that the caller catches, and a disabled filter.
 */
package ins.framework.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.log.example.TraceLogExample;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TraceLogAspectTest extends TraceLogTestSupport {

    private static final String SERVICE = "ins.framework.log.example.TraceLogExample$";

    /** Asserts that the entry has a line this deep, two spaces a level, whose description matches. */
    private void assertLine(int depth, String description) {
        String log = err.toString();
        // For depth 2 the line must start with four spaces, then digits with an optional non-space
        // suffix, spaces, a timestamp, and the description running to the end of the line.
        assertTrue(Pattern.compile("^ {" + depth * 2 + "}\\d+\\S* +" + DATE + " " + description + "$",
                Pattern.MULTILINE).matcher(log).find(), log);
    }

    @Test
    void tracesNestedCallsWithTagAndArguments() throws Exception {
        // With maxShowParam 3, the seven-element tag array is expected to print as four quoted
        // values, an ellipsis and the length 7.
        start(TraceLogExample.context(true, 3));
        String body = get("/greet?name=Ann&tag=1&tag=2&tag=3&tag=4&tag=5&tag=6&tag=7");
        assertTrue(body.startsWith("Hello, Ann! 7 tag(s)"), body);
        assertEquals(1, entries());
        assertLine(1, Pattern.quote(SERVICE + "GreetingService.greet(java.lang.String,java.lang.String[]) "
                + "Args={\"Ann\",[\"1\",\"2\",\"3\",\"4\",...,7]}"));
        assertLine(2, "greeting Ann");
        assertLine(2, Pattern.quote(SERVICE + "FormatService.name(java.lang.String) Args={\"Ann\"}"));
        assertLine(2, Pattern.quote(SERVICE + "FormatService.time(java.util.Date,int) Args={\"") + DATE + "\",7\\}");
    }

    @Test
    void failedCallReachesCallerAndNextCallStaysAtSameDepth() throws Exception {
        start(TraceLogExample.context(true, 3));
        // With no name, FormatService.name throws and greet answers "guest". The following time
        // call must still appear at depth 2, not one level deeper.
        String body = get("/greet");
        assertTrue(body.startsWith("Hello, guest! 0 tag(s)"), body);
        assertLine(2, Pattern.quote(SERVICE + "FormatService.name(java.lang.String) Args={null}"));
        assertLine(2, Pattern.quote(SERVICE + "FormatService.time(java.util.Date,int) Args={\"") + DATE + "\",0\\}");
    }

    @Test
    void disabledTracingCallsThroughWithoutLogging() throws Exception {
        start(TraceLogExample.context(false, 3));
        String body = get("/greet?name=Ann");
        assertTrue(body.startsWith("Hello, Ann!"), body);
        // The services are still proxied, yet with the filter disabled no TRACELOG entry is
        // written.
        assertEquals(0, entries());
    }
}
