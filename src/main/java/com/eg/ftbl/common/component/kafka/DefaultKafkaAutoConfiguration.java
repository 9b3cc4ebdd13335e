/*
 * Spring configuration that is active only when spring.kafka.enabled is true (default false). From
 * DefaultKafkaProperties it builds a producer factory, a KafkaTemplate on that factory, a primary
 * consumer factory, a listener container factory on the consumer factory, and an AdminClient.
 * After construction it replaces the static DEFAULT_ROUTING_MAP with the routing map built from
 * the same properties.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.admin.AdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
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
 *     创建KafkaTemplate、Consumer、Producer实例和消息监听容器，以提供发送消息和接收消息的服务。
 *
 * */
@Configuration
@EnableConfigurationProperties(DefaultKafkaProperties.class)
@ConditionalOnExpression("${spring.kafka.enabled:false}")
public class DefaultKafkaAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DefaultKafkaAutoConfiguration.class);
    /**
     * Constructor-injected; every bean method reads its settings from this object.
     */
    private final DefaultKafkaProperties defaultKafkaProperties;
    //初始化默认的RoutingMap
    public static Map<String, String> DEFAULT_ROUTING_MAP = new HashMap<>();

    public DefaultKafkaAutoConfiguration(DefaultKafkaProperties defaultKafkaProperties) {
        this.defaultKafkaProperties = defaultKafkaProperties;
    }

    /**
     * DEFAULT_ROUTING_MAP is reassigned rather than filled, so anything that reads it before this
     * runs sees the initial empty map.
     */
    @PostConstruct
    public void initDefaultConfiguration() {
        //初始化RoutingMap
        DEFAULT_ROUTING_MAP = this.defaultKafkaProperties.buildRoutingMap();
    }

    /**
     * 创建默认KafkaTemplate
     * 使用Kafka Template辅助类发送消息（api client，提供了便捷的方法，连接Kafka集群，发送消息）
     * 必须提供Producer Factory的bean，来创建producer。
     *
     * @param defaultKafkaProducerFactory
     * */
    @Bean(name = "defaultKafkaTemplate")
    public KafkaTemplate<?, ?> defaultKafkaTemplate(@Qualifier("kafkaProducerFactory") ProducerFactory defaultKafkaProducerFactory,
                                                    ProducerListener<Object, Object> kafkaProducerListener) {
        // Wired to the bean named kafkaProducerFactory, with the context's ProducerListener
        // notified of each send.
        KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(defaultKafkaProducerFactory);
        kafkaTemplate.setProducerListener(kafkaProducerListener);
        // Used only for sends that name no topic.
        kafkaTemplate.setDefaultTopic(this.defaultKafkaProperties.getTemplate().getDefaultTopic());
        return kafkaTemplate;
    }

    /**
     * 创建默认ConsumerFactory
     * 使用Consumer API。实现了阻塞或非阻塞，同步或异步，有序的消息回调
     * @ 注：defaultKafkaConsumerFactory使用@Primary 注解。表示其为默认bean，消费@kafka
     *
     * */
    @Bean(name = "kafkaConsumerFactory")
    @Primary
    public ConsumerFactory defaultKafkaConsumerFactory(){
        // Marked @Primary, so injection points that ask for a ConsumerFactory without a qualifier
        // receive this one.
        return new DefaultKafkaConsumerFactory<>(this.defaultKafkaProperties.buildConsumerProperties());
    }

    /**
     * 创建默认ProducerFactory
     * 使用Producer API，实现了批量，有序，重试的消息回调
     * */
    @Bean(name = "kafkaProducerFactory")
    public ProducerFactory defaultKafkaProducerFactory(){
        return new DefaultKafkaProducerFactory<>(this.defaultKafkaProperties.buildProducerProperties());
    }

    /**
     * 创建默认ListenerContainerFactory
     * 提供了消息监听容器，用于消费消息。通常使用 @KafkaListener注解。
     *
     * */
    @Bean("defaultListenerContainerFactory")
    @ConditionalOnBean(name = {"kafkaConsumerFactory"})
    public ConcurrentKafkaListenerContainerFactory defaultKafkaListenerContainerFactory(@Qualifier("kafkaConsumerFactory") ConsumerFactory kafkaConsumerFactory){
        // Requires the kafkaConsumerFactory bean to be present, as declared by the condition
        // above.
        ConcurrentKafkaListenerContainerFactory container = new ConcurrentKafkaListenerContainerFactory();
        container.setConsumerFactory(kafkaConsumerFactory);
        //并发线程设为核心数
        container.setConcurrency(Runtime.getRuntime().availableProcessors());
        // With RECORD, the offset is committed after each record the listener returns from, not
        // once per poll batch.
        container.getContainerProperties().setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
        return container;
    }

    /**
     * 创建AdminClient
     * */
    @Bean(name = "defaultAdminClient", destroyMethod = "close")
    public AdminClient defaultAdminClient(){
        // Built from the producer properties so that it reaches the same bootstrap servers; the
        // destroyMethod closes it on context shutdown.
        return AdminClient.create(this.defaultKafkaProperties.buildProducerProperties());
    }
}
