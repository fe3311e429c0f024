/*
 * Writes one java.util.logging record under the source class's logger, always at SEVERE; the int
 * level goes only into the message text.
 */
package com.galbelia.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AuditLoggerUtil {
    private AuditLoggerUtil() {
    }

    public static void log(int event, int level, Class<?> source, String message, String traceid, String deptCode, Exception e) {
        Logger.getLogger(source.getName()).log(Level.SEVERE,
                String.format("event=%d level=%d traceid=%s deptCode=%s: %s", event, level, traceid, deptCode, message), e);
    }
}
