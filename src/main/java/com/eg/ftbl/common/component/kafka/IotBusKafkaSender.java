/*
 * Supplies BaseSender with the IoT bus cluster's template, producer and consumer factories and
 * listener container factory, injected by the names IotBusKafkaAutoConfiguration gives them. It
 * also supplies that configuration's static routing map. The component exists only under the same
 * iotbus.kafka.enabled condition that creates those beans, so its injections can be satisfied.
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
 *     总线Kafka集群的数据发送者
 *
 * */
@Component
@ConditionalOnExpression("${iotbus.kafka.enabled:false}")
public class IotBusKafkaSender extends BaseSender {
    @Autowired
    @Qualifier("iotBusKafkaTemplate")
    private KafkaTemplate iotBusKafkaTemplate;

    @Autowired
    @Qualifier("iotBusKafkaProducerFactory")
    private ProducerFactory iotBusKafkaProducerFactory;

    @Autowired
    @Qualifier("iotBusKafkaConsumerFactory")
    private ConsumerFactory iotBusKafkaConsumerFactory;

    @Autowired
    @Qualifier("iotBusListenerContainerFactory")
    private KafkaListenerContainerFactory iotBusListenerContainerFactory;

    @Override
    public KafkaTemplate getKafkaTemplate() {
        return iotBusKafkaTemplate;
    }

    @Override
    public ProducerFactory getProducerFactory() {
        return iotBusKafkaProducerFactory;
    }

    @Override
    public ConsumerFactory getConsumerFactory() {
        return iotBusKafkaConsumerFactory;
    }

    @Override
    public KafkaListenerContainerFactory getKafkaListenerContainerFactory() {
        return iotBusListenerContainerFactory;
    }

    /**
     * 启动时被替换，所以每次调用时读取
     * */
    @Override
    public Map<String, String> getRoutingMap() {
        // After startup this is the HashMap copy of iotbus.kafka.routing, returned without another
        // copy, so changes made to it are seen by later calls. Before the configuration
        // initializes it, this returns the empty initial map.
        return IotBusKafkaAutoConfiguration.IOT_BUS_ROUTING_MAP;
    }
}
