/*
 * Builds a demo web application: TraceLogFilter on every path for REQUEST and FORWARD, and a
 * /greet servlet. The servlet calls GreetingService, which, like its inner FormatService, is a
 * Spring AspectJ proxy advised by ExampleTraceLogAspect. A request runs through the filter, the
 * servlet, greet, and then name and time on the inner proxy, so the trace nests those calls under
 * the request. context() serves both the tests and main.
 */
package ins.framework.log.example;

import ins.framework.log.AbstractTraceLogAspect;
import ins.framework.log.TraceLog;
import ins.framework.log.TraceLogFilter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * Runnable example: embedded Jetty on the port given by -Dport (default 8080), TraceLogFilter on /*,
 * and a servlet that calls a service proxied by Spring AOP and traced by {@link ExampleTraceLogAspect}.
 */
public class TraceLogExample {

    /** Traces every public method of the example's services. */
    @Aspect
    public static class ExampleTraceLogAspect extends AbstractTraceLogAspect {
        /**
         * The pointcut matches public methods of any nested class whose name ends in Service, so
         * both services are traced.
         */
        @Override
        @Pointcut("execution(public * ins.framework.log.example.TraceLogExample.*Service.*(..))")
        public void traceLogPointcut() {
        }
    }

    /** The inner service. */
    public static class FormatService {
        public String name(String name) {
            // A null or blank name throws; greet catches this and uses "guest".
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return name.trim();
        }

        public String time(Date date, int tagCount) {
            return tagCount + " tag(s) at " + new SimpleDateFormat("HH:mm:ss").format(date);
        }
    }

    /** The outer service; its calls to the inner one show nested under it. */
    public static class GreetingService {
        /**
         * The inner service is proxied too. Calls on a plain instance would bypass the aspect and
         * show no nested lines.
         */
        private final FormatService formatService = proxy(new FormatService());

        public String greet(String name, String[] tags) {
            // Records a TAG entry such as "greeting Ann" inside the traced greet call.
            TraceLog.record("greeting", name);
            String who;
            try {
                who = formatService.name(name);
            } catch (IllegalArgumentException e) {
                who = "guest";
            }
            // A missing tag parameter gives null tags, which count as 0.
            return "Hello, " + who + "! " + formatService.time(new Date(), tags == null ? 0 : tags.length);
        }
    }

    static <T> T proxy(T target) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        // The aspect is registered by class, and the factory creates its instance for the proxy.
        factory.addAspect(ExampleTraceLogAspect.class);
        return factory.getProxy();
    }

    /** The web application: TraceLogFilter for REQUEST and FORWARD, and a servlet on /greet. */
    public static ServletContextHandler context(boolean enable, int maxShowParam) {
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder filter = new FilterHolder(TraceLogFilter.class);
        filter.setInitParameter("enable", String.valueOf(enable));
        // minTime 0 puts every request at or over the threshold, so each one is logged.
        filter.setInitParameter("minTime", "0");
        filter.setInitParameter("maxShowParam", String.valueOf(maxShowParam));
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
        final GreetingService greetingService = proxy(new GreetingService());
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain");
                String answer = greetingService.greet(req.getParameter("name"), req.getParameterValues("tag"));
                resp.getWriter().println(answer);
            }
        }), "/greet");
        return context;
    }

    public static void main(String[] args) throws Exception {
        // Takes the port from the "port" system property, or 8080 if it is unset; join blocks
        // until the server stops.
        Server server = new Server(Integer.getInteger("port", 8080));
        server.setHandler(context(true, 10));
        server.start();
        server.join();
    }
}
