package com.eg.ftbl.common.component.kafka;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <B>说明：</B><BR>
 *     默认Kafka集群配置：spring.kafka.*
 *
 * */
@ConfigurationProperties(prefix = "spring.kafka")
public class DefaultKafkaProperties extends BaseKafkaProperties {
}
