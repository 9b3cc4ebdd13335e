/*
 * Builds the IoT bus cluster's Kafka beans from the iotbus.kafka properties, all under
 * iotBus-prefixed names so they sit beside the default cluster's beans. The producer factory feeds
 * the template, and the consumer factory feeds the listener container factory. The admin client is
 * built from the producer map. After construction the routing table is copied into a static map
 * that IotBusKafkaSender reads on each call. None of this is created unless iotbus.kafka.enabled
 * is true.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.support.ProducerListener;

/**
 * <B>说明：</B><BR>
 *     总线Kafka集群：创建KafkaTemplate、Consumer、Producer实例和消息监听容器。
 *
 * */
@Configuration
@EnableConfigurationProperties(IotBusKafkaProperties.class)
@ConditionalOnExpression("${iotbus.kafka.enabled:false}")
public class IotBusKafkaAutoConfiguration {
    private final IotBusKafkaProperties iotBusKafkaProperties;
    //初始化总线的RoutingMap
    public static Map<String, String> IOT_BUS_ROUTING_MAP = new HashMap<>();

    public IotBusKafkaAutoConfiguration(IotBusKafkaProperties iotBusKafkaProperties) {
        this.iotBusKafkaProperties = iotBusKafkaProperties;
    }

    /**
     * Runs after constructor injection, so the bound routing entries are available. It replaces
     * IOT_BUS_ROUTING_MAP instead of filling it: before this runs the map is the empty initial
     * one, and any reference taken earlier keeps that empty map.
     */
    @PostConstruct
    public void initIotBusConfiguration() {
        //初始化RoutingMap
        IOT_BUS_ROUTING_MAP = this.iotBusKafkaProperties.buildRoutingMap();
    }

    /**
     * 创建总线KafkaTemplate
     * */
    @Bean(name = "iotBusKafkaTemplate")
    public KafkaTemplate<?, ?> iotBusKafkaTemplate(@Qualifier("iotBusKafkaProducerFactory") ProducerFactory iotBusKafkaProducerFactory,
                                                   ProducerListener<Object, Object> kafkaProducerListener) {
        // The ProducerListener is taken by type with no qualifier, so exactly one bean of that
        // type must exist in the context.
        KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(iotBusKafkaProducerFactory);
        kafkaTemplate.setProducerListener(kafkaProducerListener);
        // This stays null unless iotbus.kafka.template.default-topic is set, so sends must then
        // name their topic.
        kafkaTemplate.setDefaultTopic(this.iotBusKafkaProperties.getTemplate().getDefaultTopic());
        return kafkaTemplate;
    }

    /**
     * 创建总线ConsumerFactory
     * */
    @Bean(name = "iotBusKafkaConsumerFactory")
    public ConsumerFactory iotBusKafkaConsumerFactory(){
        // Consumers from this factory reach iotbus.kafka.bootstrap-servers, unless
        // iotbus.kafka.consumer sets its own bootstrap servers, which win in withBootstrapServers.
        return new DefaultKafkaConsumerFactory<>(this.iotBusKafkaProperties.buildConsumerProperties());
    }

    /**
     * 创建总线ProducerFactory
     * */
    @Bean(name = "iotBusKafkaProducerFactory")
    public ProducerFactory iotBusKafkaProducerFactory(){
        return new DefaultKafkaProducerFactory<>(this.iotBusKafkaProperties.buildProducerProperties());
    }

    /**
     * 创建总线ListenerContainerFactory
     * */
    @Bean("iotBusListenerContainerFactory")
    public ConcurrentKafkaListenerContainerFactory iotBusListenerContainerFactory(@Qualifier("iotBusKafkaConsumerFactory") ConsumerFactory iotBusKafkaConsumerFactory){
        // Concurrency follows the core count. In one group, any consumers beyond the topic's
        // partition count get no partitions and stay idle.
        ConcurrentKafkaListenerContainerFactory container = new ConcurrentKafkaListenerContainerFactory();
        container.setConsumerFactory(iotBusKafkaConsumerFactory);
        //并发线程设为核心数
        container.setConcurrency(Runtime.getRuntime().availableProcessors());
        // RECORD mode commits the offset after each record the listener returns from, rather than
        // once per poll batch.
        container.getContainerProperties().setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
        return container;
    }

    /**
     * 创建总线AdminClient，总线主题的初始化使用它
     * */
    @Bean(name = "iotBusAdminClient", destroyMethod = "close")
    public AdminClient iotBusAdminClient(){
        // Reuses the producer map so the admin client reaches the same brokers as the producer.
        // The spring.kafka-style topic creation in the test relies on this client for the IoT bus
        // topics. Closing it on shutdown releases its threads and connections.
        return AdminClient.create(this.iotBusKafkaProperties.buildProducerProperties());
    }
}
