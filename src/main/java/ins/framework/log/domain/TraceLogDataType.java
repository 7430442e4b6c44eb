package ins.framework.log.domain;

/**
 * TraceData的类型
 * 
 */
public enum TraceLogDataType {
    /** 由TraceLogFilter记录的请求 */
    WEB,
    /** 由AbstractTraceLogAspect记录的方法调用 */
    METHOD,
    /** 由TraceLog.record记录的标记 */
    TAG
}
