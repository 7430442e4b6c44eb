/*
 * Wraps each join point matched by a subclass's traceLogPointcut in a timed trace entry, but only
 * while tracing is enabled. The entry goes onto the thread's trace stack and becomes the current
 * id, so calls made inside it become its children. Its end time is set and its id popped whether
 * the call returns or throws.
 */
package ins.framework.log;

import ins.framework.log.domain.TraceData;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTraceLogAspect {
    
    private static final Logger log = LoggerFactory.getLogger(AbstractTraceLogAspect.class);
    
    public abstract void traceLogPointcut();
    
    @Around("traceLogPointcut()")
    public Object aroundTraceLog(ProceedingJoinPoint pjp) throws Throwable {
        if (TraceLogUtil.isEnable()) {
            TraceData traceData = new TraceData(pjp);
            // push must run before pushId, so the entry's parent is the enclosing id and not its
            // own.
            TraceLogHolder.push(traceData);
            TraceLogHolder.pushId(traceData);
            try {
                return pjp.proceed(pjp.getArgs());
            } catch (Throwable e) {
                log.warn("{}", e);
                throw e;
            } finally {
                traceData.setEndTime(System.currentTimeMillis());
                TraceLogHolder.popId();
            }
        } else {
            return pjp.proceed(pjp.getArgs());
        }
    }
}
