/*
 * Renders one request's trace entries as an indented timeline on the TRACELOG logger, and holds
 * the enable flag and array limit that all threads share. log takes the entries oldest first and
 * computes each one's offset from the root. It takes each entry's depth from its parent's depth,
 * then pads the timing column so the descriptions line up. convert2String and its helpers turn a
 * request, a method call with its arguments, or a tag into the text of one line.
 */
package ins.framework.log;

import ins.framework.lang.Strings;
import ins.framework.log.domain.TraceData;
import ins.framework.log.domain.TraceLogDataType;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TraceLogUtil {

    private static final Logger log = LoggerFactory.getLogger("TRACELOG");

    private static final int DEFAULT_MAX_SHOW_PARAM = 10;

    /**
     * Set once from the filter's init, then read by the aspect on every call in any thread.
     */
    private static boolean enable;

    private static int maxShowParam = DEFAULT_MAX_SHOW_PARAM;

    private TraceLogUtil() {

    }

    public static void setMaxShowParam(int maxShowParam) {
        TraceLogUtil.maxShowParam = maxShowParam;
    }

    /**
     * 输出
     */
    public static void log(final Deque<TraceData> stack) {
        List<TraceData> dataList = new ArrayList<TraceData>();
        List<String> timeStrList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // Entries were added with push, which inserts at the head, so pollLast returns them oldest
        // first. The first one is the root, at offset 0, so the deque must hold at least that
        // root.
        TraceData root = stack.pollLast();
        long startTime = 0;
        long useTime = root.getEndTime() - root.getBeginTime();
        timeStrList.add(startTime + "->" + (startTime + useTime) + "(" + useTime + "ms)");
        dataList.add(root);
        sb.append("[").append(root.getTagName() + "] [").append(useTime + "]");
        sb.append("\r\n");
        int deep = 0;
        Map<String, Integer> deepMap = new HashMap<String, Integer>();
        // A parent is pushed before any entry that names it as parent, so it is polled first and
        // its depth is already in the map when the lookup below runs.
        deepMap.put(root.getId(), 0);
        int maxUseTimeStrLen = timeStrList.get(0).length();
        while (!stack.isEmpty()) {
            TraceData data = stack.pollLast();
            // Offsets are relative to the root's begin time. A method that starts 40 ms into the
            // request, takes 25 ms and sits at depth 2 shows as "    40->65(25ms)", with two
            // spaces per level.
            startTime = data.getBeginTime() - root.getBeginTime();
            useTime = data.getEndTime() - data.getBeginTime();
            String useTimeStr = "";
            if (data.getType() == TraceLogDataType.METHOD) {
                deep = deepMap.get(data.getParentId()) + 1;
                deepMap.put(data.getId(), deep);
                useTimeStr = Strings.newString(' ', deep * 2) + startTime + "->" + (startTime + useTime) + "("
                        + useTime + "ms)";
            } else if (data.getType() == TraceLogDataType.TAG) {
                // Tags get a depth for indentation but are not stored in deepMap, so they cannot
                // act as parents. A tag shows only its start offset, marked (AT).
                deep = deepMap.get(data.getParentId()) + 1;
                useTimeStr = Strings.newString(' ', deep * 2) + startTime + "(AT)";
            } else {
                // Any other type, including a second WEB entry, gets an empty timing column, but
                // its line is still written.
                log.warn("Inner error,not support type {}", data.getType());
            }
            timeStrList.add(useTimeStr);
            dataList.add(data);
            if (maxUseTimeStrLen < useTimeStr.length()) {
                maxUseTimeStrLen = useTimeStr.length();
            }
        }
        // Each timing string is padded to the longest one plus one space. If the longest is 15
        // characters, a 13-character string gets 3 spaces, so every description starts after 16
        // characters.
        for (int i = 0; i < timeStrList.size(); i++) {
            String timeStr = timeStrList.get(i);
            sb.append(timeStr);
            sb.append(Strings.newString(' ', maxUseTimeStrLen - timeStr.length() + 1));
            sb.append(convert2String(dataList.get(i))).append("\r\n");
        }
        log.info("{}", sb);
    }

    private static StringBuilder convert2String(TraceData data) {
        StringBuilder sb = new StringBuilder();
        // Creates a new formatter on each call, because SimpleDateFormat is not thread-safe and
        // this runs on many request threads.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sb.append(formatter.format(data.getBeginTime())).append(" ");
        if (data.getType() == TraceLogDataType.WEB) {
            sb.append(data.getTagName());
            sb.append(parameterMapToString(data.getParameterMap()));
        } else if (data.getType() == TraceLogDataType.METHOD) {
            sb.append(methodToString(data.getMethod(), data.getArguments()));
        } else if (data.getType() == TraceLogDataType.TAG) {
            sb.append(data.getTagName());
        } else {
            log.warn("Inner error,not support type {}", data.getType());
        }
        return sb;
    }

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean enable) {
        TraceLogUtil.enable = enable;
    }

    /**
     * Class.getName gives "[[I" for int[][]. This loop counts two dimensions, reaches int and
     * returns "int[][]"; non-array types keep getName.
     */
    private static String getTypeName(Class<?> type) {
        if (type.isArray()) {
            try {
                Class<?> cl = type;
                int dimensions = 0;
                while (cl.isArray()) {
                    dimensions++;
                    cl = cl.getComponentType();
                }
                StringBuilder sb = new StringBuilder();
                sb.append(cl.getName());
                for (int i = 0; i < dimensions; i++) {
                    sb.append("[]");
                }
                return sb.toString();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
        return type.getName();
    }

    private static CharSequence parameterMapToString(Map<String, String[]> parameterMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(" parameterMap={");
        // A single value is printed bare. Several values become a bracketed list whose items are
        // quoted, and an empty array leaves just "key:". For example, a=["1"] with b=["x","y"]
        // gives a:1,b:["x","y"].
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();
            sb.append(key).append(":");
            if (values.length == 1) {
                sb.append(values[0]);
            } else if (values.length > 1) {
                sb.append("[");
                for (int i = 0; i < values.length - 1; i++) {
                    sb.append(valueToString(values[i])).append(",");
                }
                sb.append("\"").append(values[values.length - 1]).append("\"");
                sb.append("]");
            }
            sb.append(',');
        }
        // Drops the comma after the last entry. For an empty map the last character is '{', so the
        // result is " parameterMap={}".
        int lastPos = sb.length() - 1;
        if (sb.charAt(lastPos) == ',') {
            sb.deleteCharAt(lastPos);
        }
        sb.append('}');
        return sb;
    }

    /**
     * A call save("a", 5) on a class p.Svc that declares save(String,int) renders as
     * p.Svc.save(java.lang.String,int) Args={"a",5}. Null args leave the braces empty, and any
     * exception is turned into a marker string rather than propagated.
     */
    private static String methodToString(Method method, Object[] args) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(getTypeName(method.getDeclaringClass())).append('.');
            sb.append(method.getName()).append('(');
            Class<?>[] ps = method.getParameterTypes();
            for (int i = 0; i < ps.length; i++) {
                sb.append(getTypeName(ps[i]));
                if (i < ps.length - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
            sb.append(" Args={");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    sb.append(valueToString(arg));
                    if (i < args.length - 1) {
                        sb.append(',');
                    }
                }
            }
            sb.append('}');
            return sb.toString();
        } catch (Exception e) {
            return Strings.concat("<", e, ">");
        }
    }

    /**
     * Strings and dates are quoted, numbers and booleans are printed as they are, arrays go
     * through the loop below, and other objects go through reflectionToString. A throwing toString
     * yields a marker string, so it does not break the trace.
     */
    private static String valueToString(Object arg) {
        try {
            StringBuilder sb = new StringBuilder();
            if (arg == null) {
                sb.append("null");
            } else if (arg instanceof String) {
                sb.append('"').append(arg).append('"');
            } else if (arg instanceof Date) {
                final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sb.append('"').append(formatter.format(arg)).append('"');
            } else if (arg.getClass().isPrimitive() || arg instanceof Number || arg instanceof Boolean) {
                sb.append(arg);
            } else if (arg.getClass().isArray()) {
                Object[] values = (Object[]) arg;
                sb.append("[");
                // A one-element array prints that element bare, without valueToString, so a String
                // array holding a shows as [a].
                if (values.length == 1) {
                    sb.append(values[0]);
                } else if (values.length > 1) {
                    for (int index = 0; index < values.length - 1; index++) {
                        sb.append(valueToString(values[index])).append(",");
                        // Stops after maxShowParam + 1 elements; with the default of 10, a
                        // 20-element array prints elements 0 to 10, then "...", then the last
                        // element, at index 19.
                        if (index >= maxShowParam) {
                            sb.append("...").append(",");
                            break;
                        }
                    }
                    // The last element is appended without valueToString, so a String array of a
                    // and b prints as ["a",b].
                    sb.append(values[values.length - 1]);
                }
                sb.append("]");
            } else {
                sb.append(ToStringBuilder.reflectionToString(arg));
            }
            return sb.toString();
        } catch (Exception e) {
            return Strings.concat("<", e, ">");
        }
    }

}
