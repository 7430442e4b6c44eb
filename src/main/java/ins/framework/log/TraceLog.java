/*
 * Records a leaf trace entry under the current id without opening a scope.
 */
package ins.framework.log;

import ins.framework.log.domain.TraceData;

public final class TraceLog {

    private TraceLog() {
    }

    public static void record(String... values) {
        TraceLogHolder.push(new TraceData(values));
    }

}
