/*
 * Holds one trace record, built from a servlet request, an AspectJ join point or a list of tag
 * words. The constructor chosen fixes the type and which of tag name, parameter map, method and
 * arguments are filled; the rest stay null. The id and begin time are taken at construction. The
 * caller sets the parent id and end time later.
 */
package ins.framework.log.domain;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 一条跟踪记录：请求、方法调用或标记，创建时取开始时间
 * 
 */
public class TraceData {

    /**
     * A random UUID, so another record can point at this one through parentId.
     */
    private final String id = UUID.randomUUID().toString();

    private final long beginTime = System.currentTimeMillis();

    private final TraceLogDataType type;

    private String parentId;

    /**
     * Stays 0 until setEndTime is called.
     */
    private long endTime;

    private String tagName;

    private Map<String, String[]> parameterMap;

    private Method method;

    private Object[] arguments;

    /**
     * 请求：标记名为请求URI
     */
    public TraceData(HttpServletRequest request) {
        this.type = TraceLogDataType.WEB;
        this.tagName = request.getRequestURI();
        this.parameterMap = request.getParameterMap();
    }

    /**
     * 方法调用
     */
    public TraceData(ProceedingJoinPoint pjp) {
        this.type = TraceLogDataType.METHOD;
        // The cast requires a method-execution join point; any other signature type throws
        // ClassCastException here.
        this.method = ((MethodSignature) pjp.getSignature()).getMethod();
        this.arguments = pjp.getArgs();
    }

    /**
     * 标记：标记名为各值以空格连接
     */
    public TraceData(String... values) {
        this.type = TraceLogDataType.TAG;
        // For values {"greeting", "Ann"} the tag name becomes "greeting Ann".
        this.tagName = StringUtils.join(values, ' ');
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTagName() {
        return tagName;
    }

    public TraceLogDataType getType() {
        return type;
    }

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
