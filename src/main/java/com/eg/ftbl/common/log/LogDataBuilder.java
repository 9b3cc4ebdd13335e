/*
 * Fills one LogData through chained setters and returns it from build, which first assigns random
 * trace and span ids where none were set. Each builder owns a single LogData, so build returns the
 * same object every time, and setter calls made after build still change it.
 */
package com.eg.ftbl.common.log;

import java.util.UUID;

import com.eg.ftbl.common.log.vo.LogData;

/**
 * <B>说明：</B><BR>
 *     日志记录构建者
 *
 * */
public class LogDataBuilder {
    private final LogData logData = new LogData();

    public static LogDataBuilder newBuilder() {
        return new LogDataBuilder();
    }

    public LogDataBuilder setTerminalType(String terminalType) {
        logData.setTerminalType(terminalType);
        return this;
    }

    public LogDataBuilder setDataBody(String dataBody) {
        logData.setDataBody(dataBody);
        return this;
    }

    public LogDataBuilder setTraceId(String traceId) {
        logData.setTraceId(traceId);
        return this;
    }

    public LogDataBuilder setSpanId(String spanId) {
        logData.setSpanId(spanId);
        return this;
    }

    public LogDataBuilder setReqUrl(String reqUrl) {
        logData.setReqUrl(reqUrl);
        return this;
    }

    public LogDataBuilder setDstIp(String dstIp) {
        logData.setDstIp(dstIp);
        return this;
    }

    public LogDataBuilder setCourtId(String courtId) {
        logData.setCourtId(courtId);
        return this;
    }

    public LogDataBuilder setInitiatorUuid(String initiatorUuid) {
        logData.setInitiatorUuid(initiatorUuid);
        return this;
    }

    /**
     * 未设置traceId、spanId时生成新的
     * */
    public LogData build() {
        // Only null counts as unset, so an empty string set by a caller is kept.
        if (logData.getTraceId() == null) {
            logData.setTraceId(newId());
        }
        if (logData.getSpanId() == null) {
            logData.setSpanId(newId());
        }
        return logData;
    }

    private static String newId() {
        // A random UUID without its four dashes is 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
