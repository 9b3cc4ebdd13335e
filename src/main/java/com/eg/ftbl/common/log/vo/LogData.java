/*
 * Mutable bean for one log entry, holding a terminal type, content, trace and span ids, source,
 * target, court and initiator. fastjson reads it through the getters when LogSender writes it.
 */
package com.eg.ftbl.common.log.vo;

/**
 * <B>说明：</B><BR>
 *     日志记录
 *
 * */
public class LogData {
    //终端类型
    private String terminalType;
    //数据内容
    private String dataBody;
    /**
     * LogDataBuilder fills this with a random id when it is null. The test expects the same trace
     * id in the log record and in the sent payload.
     */
    private String traceId;
    /**
     * Also generated when null. In the traced send, the test expects this value in both the log
     * record and the payload.
     */
    private String spanId;
    //消息来源
    private String reqUrl;
    //消息目标
    private String dstIp;
    /**
     * In the traced send, this comes from the current SecurityContext user's court uuid.
     */
    private String courtId;
    /**
     * In the traced send, this comes from the current SecurityContext user's uuid.
     */
    private String initiatorUuid;

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getDataBody() {
        return dataBody;
    }

    public void setDataBody(String dataBody) {
        this.dataBody = dataBody;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getReqUrl() {
        return reqUrl;
    }

    public void setReqUrl(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    public String getDstIp() {
        return dstIp;
    }

    public void setDstIp(String dstIp) {
        this.dstIp = dstIp;
    }

    public String getCourtId() {
        return courtId;
    }

    public void setCourtId(String courtId) {
        this.courtId = courtId;
    }

    public String getInitiatorUuid() {
        return initiatorUuid;
    }

    public void setInitiatorUuid(String initiatorUuid) {
        this.initiatorUuid = initiatorUuid;
    }
}
