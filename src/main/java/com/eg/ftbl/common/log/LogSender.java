/*
 * Writes each LogData as a single INFO line of fastjson output through this class's SLF4J logger.
 * By fastjson's default, null fields are left out.
 */
package com.eg.ftbl.common.log;

import com.alibaba.fastjson.JSON;
import com.eg.ftbl.common.log.vo.LogData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <B>说明：</B><BR>
 *     日志发送：每条记录写成一行JSON，由日志采集程序送往ELK
 *
 * */
public class LogSender {
    private static final Logger logger = LoggerFactory.getLogger(LogSender.class);

    public static void log(LogData data) {
        logger.info(JSON.toJSONString(data));
    }
}
