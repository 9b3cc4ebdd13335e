/*
 * Supplies BaseSender with the default cluster's template, producer and consumer factories and
 * listener container factory, each injected by bean name. The routing map is read from
 * DefaultKafkaAutoConfiguration. The component is created only when spring.kafka.enabled is true,
 * and that flag defaults to false. Without it, a required injection of this sender finds no bean.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.stereotype.Component;

/**
 * <B>说明：</B><BR>
 *     默认Kafka集群的数据发送者
 *
 * */
@Component
@ConditionalOnExpression("${spring.kafka.enabled:false}")
public class DefaultKafkaSender extends BaseSender {
    /**
     * Every dependency is selected by name because the IoT bus configuration registers beans of
     * the same types. An unqualified injection would see two candidates when both clusters are
     * enabled.
     */
    @Autowired
    @Qualifier("defaultKafkaTemplate")
    private KafkaTemplate defaultKafkaTemplate;

    @Autowired
    @Qualifier("kafkaProducerFactory")
    private ProducerFactory kafkaProducerFactory;

    @Autowired
    @Qualifier("kafkaConsumerFactory")
    private ConsumerFactory kafkaConsumerFactory;

    /**
     * This is the same factory named by the default-cluster listeners in the example application
     * and in the test.
     */
    @Autowired
    @Qualifier("defaultListenerContainerFactory")
    private KafkaListenerContainerFactory defaultListenerContainerFactory;

    @Override
    public KafkaTemplate getKafkaTemplate() {
        return defaultKafkaTemplate;
    }

    @Override
    public ProducerFactory getProducerFactory() {
        return kafkaProducerFactory;
    }

    @Override
    public ConsumerFactory getConsumerFactory() {
        return kafkaConsumerFactory;
    }

    @Override
    public KafkaListenerContainerFactory getKafkaListenerContainerFactory() {
        return defaultListenerContainerFactory;
    }

    /**
     * 启动时被替换，所以每次调用时读取
     * */
    @Override
    public Map<String, String> getRoutingMap() {
        // Because the static field is read on each call, a map assigned to it after this bean was
        // created is still the one returned.
        return DefaultKafkaAutoConfiguration.DEFAULT_ROUTING_MAP;
    }
}
