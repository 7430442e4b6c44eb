/*
 * Keeps two per-thread deques used as stacks: one collects every trace entry of the current
 * request in push order, and the other holds the ids of entries that are still open. push links
 * each new entry to the open id on top. pushId and popId open and close a scope, and log hands the
 * collected entries to TraceLogUtil.
 */
package ins.framework.log;

import ins.framework.log.domain.TraceData;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 存储TraceData
 * 
 */
public final class TraceLogHolder {

    private static final ThreadLocal<Deque<TraceData>> logHolder = new ThreadLocal<Deque<TraceData>>();

    private static final ThreadLocal<Deque<String>> idHolder = new ThreadLocal<Deque<String>>();

    private TraceLogHolder() {

    }

    /**
     * 调用开始，清除脏数据
     */
    public static void start() {
        if (logHolder.get() == null) {
            logHolder.set(new ArrayDeque<TraceData>());
        }
        logHolder.get().clear();
        if (idHolder.get() == null) {
            idHolder.set(new ArrayDeque<String>());
        }
        idHolder.get().clear();
    }

    public static void push(TraceData data) {
        if (logHolder.get() == null) {
            logHolder.set(new ArrayDeque<TraceData>());
        }
        if (idHolder.get() == null) {
            idHolder.set(new ArrayDeque<String>());
        }
        Deque<TraceData> dataStack = logHolder.get();
        Deque<String> idStack = idHolder.get();
        String parentId = data.getId();
        // With no open id, the entry is a root and becomes its own parent; otherwise the innermost
        // open entry is its parent.
        if (!idStack.isEmpty()) {
            parentId = idStack.peek();
        }
        data.setParentId(parentId);
        dataStack.push(data);
    }

    /**
     * 设置id为当前id
     */
    public static void pushId(TraceData data) {
        // Expects the id deque to exist already, which push ensures, so push must come first.
        idHolder.get().push(data.getId());
    }

    public static String popId() {
        return idHolder.get().pop();
    }

    /**
     * 清除当前堆栈上的所有数据
     */
    public static void clear() {
        logHolder.get().clear();
        idHolder.get().clear();
    }

    /**
     * 输出日志
     */
    public static void log() {
        TraceLogUtil.log(logHolder.get());
    }
}
