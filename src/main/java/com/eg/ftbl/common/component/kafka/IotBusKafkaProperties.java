package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <B>说明：</B><BR>
 *     总线Kafka集群配置：iotbus.kafka.*
 *
 * */
@ConfigurationProperties(prefix = "iotbus.kafka")
public class IotBusKafkaProperties extends BaseKafkaProperties {
}
