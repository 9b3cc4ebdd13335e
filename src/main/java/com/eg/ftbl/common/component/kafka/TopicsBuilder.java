/*
 * Creates Kafka topics at startup from two properties, sending one list through the default admin
 * client and the other through the iot bus admin client. Each property is a comma list of
 * name:partitions:replicas entries, and missing parts fall back to the configured defaults (10
 * partitions, 2 replicas). A topic is created only when the broker's topic list lacks it. Each
 * topic's failure is logged on its own, so it stops neither the rest of the list nor startup.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * <B>说明：</B><BR>
 *     Kafka主题统一管理类
 *
 * */
@Component
public class TopicsBuilder {
    //主题默认分区数
    @Value("${kafka.default.partitions:10}")
    private int defaultPartitions;
    //主题默认副本数
    @Value("${kafka.default.replicationFactor:2}")
    private short defaultReplicationFactor;
    /**
     * Static logger shared by all instances of this component.
     */
    private static final Logger logger = LoggerFactory.getLogger(TopicsBuilder.class);

    /**
     * Topic lists are read from here at call time instead of being injected as fields.
     */
    @Autowired
    private Environment env;

    /**
     * Optional: it is null when the default Kafka configuration is disabled, and createTopics then
     * does nothing for that list.
     */
    @Autowired(required = false)
    @Qualifier("defaultAdminClient")
    private AdminClient defaultAdminClient;

    /**
     * Optional in the same way; when it is absent, bus topics are skipped.
     */
    @Autowired(required = false)
    @Qualifier("iotBusAdminClient")
    private AdminClient iotBusAdminClient;

    /**
     * Runs once after injection and handles the default list before the bus list.
     */
    @PostConstruct
    public void initTopics(){
        //初始化默认主题
        initDefaultTopics();
        //初始化总线主题
        initIotBusTopics();
    }
    /**
     * 初始化默认主题
     * */
    public void initDefaultTopics() {
        logger.info("初始化应用主题开始");
        // The empty default turns an unset property into a no-op.
        String topics = env.getProperty("spring.kafka.create.topics", "");
        createTopics(topics, defaultAdminClient);
        logger.info("初始化应用主题结束");
    }

    /**
     * 初始化总线主题
     * */
    public void initIotBusTopics() {
        logger.info("初始化总线主题开始");
        String iotBusTopics = env.getProperty("iotbus.kafka.create.topics", "");
        createTopics(iotBusTopics, iotBusAdminClient);
        logger.info("初始化总线主题结束");
    }

    /**
     * 创建主题
     * */
    public void createTopics(String allTopicStr, AdminClient adminClient){
        // Nothing happens when the list is blank or the matching admin client is missing.
        if(StringUtils.isNotBlank(allTopicStr) && adminClient != null){
            //切割逗号
            String topicsAttr[] = allTopicStr.trim().split("\\s*,\\s*");
            if(topicsAttr != null && topicsAttr.length > 0){
                for (String topicAtt: topicsAttr) {
                    Map<String, String> topicMap = getTopicAtts(topicAtt);
                    // Blank entries, such as the empty entry in "a,,b", produce an empty map and
                    // are skipped.
                    if(topicMap == null || topicMap.isEmpty()){
                        continue;
                    }
                    //初始化默认值
                    String topicName = "";
                    int numPartitions = defaultPartitions;
                    short replicationFactor = defaultReplicationFactor;
                    //解析配置文件中的属性
                    topicName = (topicMap.get("0") != null)? topicMap.get("0"): topicName;
                    try {
                        // A non-numeric or out-of-range part throws a NumberFormatException, which
                        // the catch below logs before moving on to the next entry.
                        numPartitions = (topicMap.get("1") != null)? Integer.valueOf(topicMap.get("1")): numPartitions;
                        replicationFactor = (topicMap.get("2") != null)? Short.valueOf(topicMap.get("2")): replicationFactor;
                        //创建主题
                        if (StringUtils.isNotBlank(topicName) && !isExistTopic(topicName, adminClient)) {
                            NewTopic newTopic = new NewTopic(topicName, numPartitions, replicationFactor);
                            CreateTopicsResult createTopicsResult = adminClient.createTopics(Arrays.asList(newTopic));
                            // get() blocks until the broker confirms; a rejection, such as more
                            // replicas than brokers, is thrown here and logged below.
                            createTopicsResult.all().get();
                        }
                        // Also logged when the topic already existed and nothing was created.
                        logger.info("【{}】主题创建成功", topicName);
                    } catch (Exception e) {
                        logger.error("【"+ topicName +"】主题创建失败：", e);
                    }
                }
            }
        }
    }

    /**
     * 判断topic是否存在 true存在 false不存在
     * */
    public Boolean isExistTopic(String topicName, AdminClient adminClient){
        // On a blank name or a failed listing, the result stays false, so creation is still
        // attempted and its error reported.
        Boolean result = false;
        if(StringUtils.isNotBlank(topicName)){
            ListTopicsOptions listTopicsOptions = new ListTopicsOptions();
            // Internal topics are included, so their names also count as existing.
            listTopicsOptions.listInternal(true);
            //获取所有的Topic
            ListTopicsResult listTopicsResult = adminClient.listTopics(listTopicsOptions);
            if (listTopicsResult != null) {
                try {
                    // Blocks until the broker returns the full topic list; only the queried name
                    // is trimmed before comparison.
                    result = listTopicsResult.names().get().contains(topicName.trim());
                } catch (Exception e) {
                    logger.error("TopicsBuilder get all topics error：", e);
                }
            }
        }
        return result;
    }

    /**
     * 切割topic配置
     *
     * key=0：TopicName
     * key=1：numPartitions
     * key=2：replicationFactor
     *
     * */
    private Map<String, String> getTopicAtts(String topicAttr) {
        // Keys "0", "1" and "2" hold the colon-separated parts in order; parts are not trimmed,
        // and any beyond the third are stored but never read.
        Map<String, String> topicMap = new HashMap<>();
        if(StringUtils.isNotBlank(topicAttr)){
            String topicArr[] = topicAttr.split(":");
            for (int i = 0; i < topicArr.length; i++) {
                topicMap.put(String.valueOf(i), topicArr[i]);
            }
        }
        return topicMap;
    }
}
