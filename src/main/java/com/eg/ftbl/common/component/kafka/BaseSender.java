/*
 * Abstract Kafka producer whose send methods all pass the message through logData and then hand it
 * to the subclass's KafkaTemplate, attaching a SendResultHandle that logs the asynchronous
 * outcome. logData turns the payload into a JSON string and, when ELK logging is on, records a
 * LogData entry and writes its traceId and spanId back into the payload. convertAndSendTopic first
 * resolves a routing key to topics by full-matching it against every regex key of the subclass's
 * routing map, then sends one copy per topic. Subclasses supply the template, the factories and
 * the routing map.
 */
package com.eg.ftbl.common.component.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.utils.JsonUtil;
import com.eg.ftbl.common.log.LogDataBuilder;
import com.eg.ftbl.common.log.LogSender;
import com.eg.ftbl.common.log.vo.LogData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * <B>说明：</B><BR>
 *     数据发送者：生产者基类实现
 *
 * */
public abstract class BaseSender {
    /**
     * Bound to BaseSender.class rather than getClass(), so every subclass logs under the base
     * class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(BaseSender.class);
    /**
     * Falls back to the text UNKOWN when the property is absent; logData reports it as the
     * destination only for DefaultKafkaSender instances.
     */
    @Value("${spring.kafka.bootstrap-servers:UNKOWN}")
    private String kafkaBootstrapServers;
    /**
     * Same fallback as above; logData reports it only for IotBusKafkaSender instances.
     */
    @Value("${iotbus.kafka.bootstrap-servers:UNKOWN}")
    private String iotbusKafkaBootstrapServers;
    /**
     * Gates all of logData's JSON rewriting and LogData reporting; when false, messages are only
     * stringified.
     */
    @Value("${logging.logtoELK:false}")
    private boolean logtoELK;
    /**
     * Static and shared by every sender; logData uses it only to serialize payloads whose toString
     * is not valid JSON. The static block below configures it once, before any instance exists.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        //空Bean序列化时不报错
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // property 为 null 时也要序列化
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        // Extra fields in incoming JSON are ignored instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * kafka消息发送，JSON会话数据封装
     *
     * @param topic     主题名称
     * @param message   对象
     *
     * */
    public void convertAndSend(String topic, Object message) {
        // A null routing key is passed, so with ELK on the logged reqUrl becomes "orders:null" for
        // topic "orders".
        Object newMsg = logData(topic, null, message);
        // send is asynchronous: the log line below runs before the broker answers, and the real
        // outcome reaches SendResultHandle later.
        getKafkaTemplate().send(topic, newMsg)
                .addCallback(new SendResultHandle(newMsg));
        logger.info("topic is [{}], send success:[{}]", topic, newMsg);
    }

    /**
     * kafka消息发送，JSON会话数据封装
     *
     * @param topic         主题名称
     * @param partitionKey  分区key
     * @param message       对象
     *
     * */
    public void convertAndSend(String topic, String partitionKey, Object message) {
        // The partition key serves both as the Kafka record key and as logData's routing key,
        // giving a reqUrl such as "orders:user42".
        Object newMsg = logData(topic, partitionKey, message);
        getKafkaTemplate().send(topic, partitionKey, newMsg)
                .addCallback(new SendResultHandle(newMsg));
        logger.info("topic is [{}], partitionKey is [{}], send success:[{}]",topic, partitionKey, newMsg);
    }

    /**
     * 通过路由key发送消息
     *
     * @param routeKey RoutingKey
     * @param message 消息内容
     */
    public void convertAndSendTopic(String routeKey, Object message){
        // The helper returns an empty list rather than null when nothing matches, so in that case
        // no message is sent.
        List<String> topicList = getTopicsListFromRoutingKey(routeKey);
        if (topicList != null && !topicList.isEmpty()){
            topicList.forEach(topic ->{
                // Blank topic names are skipped; for example, the value "a,,b" splits into "a", ""
                // and "b", and the empty entry is dropped.
                if (StringUtils.isNotBlank(topic)){
                    // logData runs once per topic, so with ELK on each topic produces its own
                    // LogData record and its own rewritten payload.
                    Object newMsg = logData(topic, routeKey, message);
                    getKafkaTemplate().send(topic, newMsg)
                            .addCallback(new SendResultHandle(message));
                    logger.info("routingKey is [{}], topic is [{}], send success:[{}]", routeKey, topic, message);
                }
            });
        }
    }

    /**
     * 根据路由key获取检索发送的详情信息
     *
     * @param routeKey
     * @return
     */
    private List<String> getTopicsListFromRoutingKey(String routeKey) {
        // An empty list is returned when the key is blank or the routing map is null or empty.
        List<String> topicList = new ArrayList<>();
        if (StringUtils.isNotBlank(routeKey)){
            Map<String, String> routingMap = getRoutingMap();
            if (routingMap != null && !routingMap.isEmpty()){
                Set<String> key = routingMap.keySet();
                // Each map key is compiled as a regex and must match the whole routing key. Topics
                // from several matching keys accumulate, so duplicates are possible. For example,
                // with {"order\\..*": "t1, t2"}, the key "order.created" yields [t1, t2].
                key.forEach(routingKey -> {
                    //根据路由key得到匹配的表达式，匹配到了表达式就返回该表达式内的所有主题内容
                    Pattern pattern = Pattern.compile(routingKey);
                    Matcher matcherKey = pattern.matcher(routeKey);
                    if (matcherKey.matches()){
                        String topics = routingMap.get(routingKey);
                        // Spaces around each comma are dropped, so "a, b" yields "a" and "b".
                        topicList.addAll(Arrays.asList(topics.trim().split("\\s*,\\s*")));
                    }
                });
            }
        }
        logger.info("RoutingKey【{}】,匹配的主题为【{}】", routeKey, JSON.toJSONString(topicList));
        return topicList;
    }

    /**
     * Non-static inner class, so it logs through the enclosing sender's logger.
     */
    class SendResultHandle implements ListenableFutureCallback {
        private Object message;

        public SendResultHandle(Object message) {
            super();
            this.message = message;
        }

        @Override
        public void onFailure(Throwable ex) {
            // The message is concatenated into the text so that the exception can be passed as the
            // last argument and its stack trace logged.
            logger.error("【"+message+"】消息发送失败：", ex);
        }

        @Override
        public void onSuccess(Object o) {
            logger.info("KAFKA消息发送成功，结果：【{}】",o);
        }
    }

    @SuppressWarnings("unchecked")
    protected Object logData(String topic, String routingKey, Object message) {
        Object newMessage = message;
        logger.debug(" Sender logData newMsg: {}", message);
        try {
            if(logtoELK){
                //判断入参是否为json类型
                Map<String, Object> dataMap = null;
                String dataBody = null;
                // A payload whose toString is valid JSON is parsed directly; anything else, such
                // as a POJO, is first written with Jackson and then parsed back into a map.
                boolean jsonFlag = JsonUtil.isJSONValid(message.toString());
                if (jsonFlag){
                    //是JSON格式，直接转换
                    dataMap = JSON.parseObject(message.toString(), new TypeReference<Map<String, Object>>(){});
                    dataBody = message.toString();
                }else{
                    //不是JSON格式，转换成JSON字符串放进dataBody
                    dataBody = mapper.writeValueAsString(message);
                    dataMap = JSON.parseObject(dataBody, new TypeReference<Map<String, Object>>(){});
                }
                logger.debug("dataMap :"+ JSON.toJSONString(dataMap));
                //组装
                LogDataBuilder logDataBuilder = LogDataBuilder.newBuilder()
                        .setTerminalType("Kafka")//终端类型
                        .setDataBody(dataBody);
                // An existing traceId or spanId in the payload is passed to the builder, so the
                // log entry continues the caller's trace.
                if(null != dataMap.get("traceId")){
                    logDataBuilder.setTraceId(ObjectUtils.toString(dataMap.get("traceId")));
                }
                if(null != dataMap.get("spanId")){
                    logDataBuilder.setSpanId(dataMap.get("spanId").toString());
                }
                //消息来源
                if(null != topic){
                    // Produces "topic:routingKey"; when topic is null, only the routing key is
                    // used.
                    logDataBuilder.setReqUrl(topic +":"+ routingKey);
                }else{
                    logDataBuilder.setReqUrl(routingKey);
                }
                //消息目标
                if(this instanceof DefaultKafkaSender){
                    logDataBuilder.setDstIp(kafkaBootstrapServers);
                }else if(this instanceof IotBusKafkaSender){
                    logDataBuilder.setDstIp(iotbusKafkaBootstrapServers);
                }
                //用户信息
                User user = SecurityContext.getUserPrincipal();
                if (user != null) {
                    logDataBuilder.setCourtId(user.getCourtUuid());
                    logDataBuilder.setInitiatorUuid(user.getUuid());
                }

                LogData data = logDataBuilder.build();
                LogSender.log(data);

                //处理后返回
                dataMap.put("traceId", data.getTraceId());
                dataMap.put("spanId", data.getSpanId());
                newMessage = JSON.toJSONString(dataMap, SerializerFeature.WriteMapNullValue);
                logger.info(" Sender newMsg: {}",  newMessage);
            }
        }catch (Exception e) {
            logger.error("Sender newMsg error:{}", message, e);
        }

        // Reached when ELK is off or the rewrite failed; String payloads pass through untouched,
        // and others are serialized with fastjson.
        if (!(newMessage instanceof String)){
            newMessage = JSON.toJSONString(newMessage);
        }
        return newMessage;
    }

    /**
     * 获取KafkaTemplate
     *
     * @return
     */
    public abstract KafkaTemplate getKafkaTemplate();

    /**
     * 获取ProducerFactory
     *
     */
    public abstract ProducerFactory getProducerFactory();

    /**
     * 获取ConsumerFactory
     *
     */
    public abstract ConsumerFactory getConsumerFactory();

    /**
     * 获取KafkaListenerContainerFactory
     *
     */
    public abstract KafkaListenerContainerFactory getKafkaListenerContainerFactory();

    /**
     * 获取RoutingMap
     *
     */
    public abstract Map<String, String> getRoutingMap();
}
