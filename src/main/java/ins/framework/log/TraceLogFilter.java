/*
 * Times each HTTP request as the root of a per-thread trace, and logs the whole call tree when the
 * request took at least minTime milliseconds. init copies the configuration into TraceLogUtil.
 * doFilter resets the thread's stacks, pushes the request entry as root, runs the chain and then
 * writes the log. The finally block clears the thread state and the MDC trace keys. A request
 * attribute keeps a nested dispatch of the same request from starting a second trace.
 */
package ins.framework.log;

import ins.framework.log.domain.TraceData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;

public class TraceLogFilter implements Filter {

    public static final String ALREADY_FILTERED_SUFFIX = ".FILTERED";
    private static final int DEC = 10;
    private boolean enable;
    private int minTime;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (enable) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            String alreadyFilteredAttributeName = getAlreadyFilteredAttributeName();
            // A forward or include that is already inside a trace just passes through, so the
            // outer trace is neither reset nor logged twice.
            if (request.getAttribute(alreadyFilteredAttributeName) != null) {
                chain.doFilter(req, res);
            } else {
                request.setAttribute(alreadyFilteredAttributeName, Boolean.TRUE);
                Enumeration<String> paramNames = req.getParameterNames();
                Map<String, String> reqDataMap = new HashMap<String, String>();
                while (paramNames.hasMoreElements()) {
                    String name = paramNames.nextElement();
                    String value = request.getParameter(name);
                    reqDataMap.put(name, value);
                }
                // start() discards entries left on this thread by an earlier request, before the
                // root entry is pushed.
                TraceLogHolder.start();
                TraceData traceData = new TraceData(req);
                TraceLogHolder.push(traceData);
                TraceLogHolder.pushId(traceData);
                try {
                    chain.doFilter(req, res);
                    long endTime = System.currentTimeMillis();
                    // Only slow requests are logged: with minTime 500, a 320 ms request is skipped
                    // and a 650 ms one is logged. The end time is set here because
                    // TraceLogUtil.log computes the root's duration from it. If the chain throws,
                    // nothing is logged.
                    if (endTime - traceData.getBeginTime() >= minTime) {
                        traceData.setEndTime(endTime);
                        TraceLogHolder.popId();
                        TraceLogHolder.log();
                    }
                } finally {
                    // Runs even when the chain throws, so the next request on this thread starts
                    // with empty stacks and no leftover MDC keys.
                    request.removeAttribute(alreadyFilteredAttributeName);
                    TraceLogHolder.clear();
                    clearTraceId();
                }
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Uses the runtime class name, so each subclass gets its own attribute and does not skip a
     * filter of another class.
     */
    protected String getAlreadyFilteredAttributeName() {
        return getClass().getName() + ALREADY_FILTERED_SUFFIX;
    }

    /**
     * The init parameters have no defaults. A missing enable becomes false, while a missing or
     * non-numeric minTime or maxShowParam makes parseInt throw NumberFormatException, and init
     * fails.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        enable = Boolean.valueOf(filterConfig.getInitParameter("enable"));
        minTime = Integer.parseInt(filterConfig.getInitParameter("minTime"), DEC);
        int maxShowParam = Integer.parseInt(filterConfig.getInitParameter("maxShowParam"), DEC);
        TraceLogUtil.setEnable(enable);
        TraceLogUtil.setMaxShowParam(maxShowParam);
    }

    public void destroy() {
    }

    /**
     * 获取请求的ip地址。
     */
    public String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (unknownIp(ip)) {
            ip = request.getHeader("x-forwarded-for");
        }
        if (unknownIp(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (unknownIp(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (unknownIp(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip.split(",")[0];
    }

    private static boolean unknownIp(String ip) {
        return ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip);
    }

    private void clearTraceId() {
        MDC.remove("pGlobalTraceId");
        MDC.remove("pParentTraceId");
        MDC.remove("pLocalTraceId");
        MDC.remove("serviceName");
    }

}
