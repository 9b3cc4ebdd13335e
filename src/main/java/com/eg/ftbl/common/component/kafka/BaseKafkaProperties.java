/*
 * Collects the settings of one Kafka cluster, bound by Spring under the prefix each subclass
 * names, and turns them into the maps that client factories take. The consumer and producer maps
 * start from the cluster-wide bootstrap servers and are then overlaid with Spring Boot's own
 * consumer or producer settings. The routing table is handed out as a fresh HashMap, so changing
 * the copy leaves the bound map unchanged.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

/**
 * <B>说明：</B><BR>
 *     Kafka集群配置基类：集群地址、消费者、生产者、模板和路由表
 *
 * */
public abstract class BaseKafkaProperties {
    //集群地址
    private List<String> bootstrapServers = new ArrayList<>(Collections.singletonList("localhost:9092"));
    /**
     * These three have getters only, so the binder fills these instances rather than replacing
     * them.
     */
    private final KafkaProperties.Consumer consumer = new KafkaProperties.Consumer();
    private final KafkaProperties.Producer producer = new KafkaProperties.Producer();
    private final KafkaProperties.Template template = new KafkaProperties.Template();
    /**
     * 路由表：正则表达式 -> 逗号分隔的主题，例如 routing[order\..*]=orders,audit
     */
    private Map<String, String> routing = new HashMap<>();

    public List<String> getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(List<String> bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public KafkaProperties.Consumer getConsumer() {
        return consumer;
    }

    public KafkaProperties.Producer getProducer() {
        return producer;
    }

    public KafkaProperties.Template getTemplate() {
        return template;
    }

    public Map<String, String> getRouting() {
        return routing;
    }

    public void setRouting(Map<String, String> routing) {
        this.routing = routing;
    }

    /**
     * 消费者配置，String反序列化为默认值
     * */
    public Map<String, Object> buildConsumerProperties() {
        return withBootstrapServers(this.consumer.buildProperties());
    }

    /**
     * 生产者配置，String序列化为默认值
     * */
    public Map<String, Object> buildProducerProperties() {
        return withBootstrapServers(this.producer.buildProperties());
    }

    /**
     * 路由表副本
     * */
    public Map<String, String> buildRoutingMap() {
        return new HashMap<>(this.routing);
    }

    private Map<String, Object> withBootstrapServers(Map<String, Object> clientProperties) {
        // A new map is built, so the map returned by buildProperties is never written to.
        Map<String, Object> properties = new HashMap<>();
        // The whole list goes in as the value, which Kafka clients accept for this key. Unless
        // configured, it is localhost:9092.
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, this.bootstrapServers);
        // A bootstrap-servers set on the consumer or producer itself wins.
        properties.putAll(clientProperties);
        return properties;
    }
}
