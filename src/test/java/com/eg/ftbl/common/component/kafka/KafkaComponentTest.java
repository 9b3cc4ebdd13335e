/*
 * Starts the whole library as a Spring Boot application against two embedded two-broker Kafka
 * clusters and checks it end to end. It covers topic creation from the create.topics lists,
 * sending by topic, by key and by routing key, the log record of a traced send, keeping the IoT
 * bus separate, listener delivery, and how logData rewrites payloads. Broker addresses go in as
 * system properties before the context starts, and the LogSender logger is captured into a list
 * appender. Each read uses a fresh consumer whose group id is the topic and which reads from the
 * earliest offset.
 */
package com.eg.ftbl.common.component.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.log.LogSender;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.test.rule.KafkaEmbedded;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The library joined as an application has it: scanning com.eg.ftbl, both clusters enabled
 * against two in-JVM brokers each.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {
        "spring.kafka.enabled=true",
        "spring.kafka.consumer.auto-offset-reset=earliest",
        "spring.kafka.create.topics=plain, bad:x, keyed:2, route.a:1, route.b:1, other:1, traced:1, listened:1",
        "spring.kafka.routing[order.*]=route.a, route.b",
        "spring.kafka.routing[created]=other",
        "iotbus.kafka.enabled=true",
        "iotbus.kafka.consumer.auto-offset-reset=earliest",
        "iotbus.kafka.create.topics=iot:1:2",
        "logging.logtoELK=true"})
public class KafkaComponentTest {
    // Two brokers per cluster let topics be created with replication factor 2, which the
    // assertions expect.
    @ClassRule
    public static KafkaEmbedded defaultCluster = new KafkaEmbedded(2);
    @ClassRule
    public static KafkaEmbedded iotBusCluster = new KafkaEmbedded(2);

    // Started once and shared by all tests, so events from earlier tests remain, and logRecord
    // takes the last match.
    private static final ListAppender<ILoggingEvent> logRecords = new ListAppender<>();
    // Filled on the listener container's thread; the test thread waits on it with a timeout.
    private static final BlockingQueue<String> listened = new LinkedBlockingQueue<>();

    @SpringBootApplication(scanBasePackages = "com.eg.ftbl")
    static class Application {
        /**
         * With auto-offset-reset set to earliest, this listener also sees a message sent before
         * its partitions were assigned.
         */
        @KafkaListener(topics = "listened", groupId = "listener", containerFactory = "defaultListenerContainerFactory")
        public void listen(String message) {
            listened.add(message);
        }
    }

    @Autowired
    private DefaultKafkaSender defaultKafkaSender;
    @Autowired
    private IotBusKafkaSender iotBusKafkaSender;
    @Autowired
    @Qualifier("defaultAdminClient")
    private AdminClient defaultAdminClient;
    @Autowired
    @Qualifier("iotBusAdminClient")
    private AdminClient iotBusAdminClient;

    // The class rules have already started the brokers, and the context is built only when the
    // first test instance is prepared. So these system properties are seen when the properties
    // classes bind.
    @BeforeClass
    public static void pointAtBrokers() {
        System.setProperty("spring.kafka.bootstrap-servers", defaultCluster.getBrokersAsString());
        System.setProperty("iotbus.kafka.bootstrap-servers", iotBusCluster.getBrokersAsString());
        // A logback appender that is not started ignores the events it is given.
        logRecords.start();
    }

    /**
     * Spring Boot sets logging up anew when the context starts, so the appender is joined after.
     */
    @Before
    public void captureLogSender() {
        ((Logger) LoggerFactory.getLogger(LogSender.class)).addAppender(logRecords);
    }

    @Test
    public void topicsAreCreatedOnBothClustersSkippingABadEntry() throws Exception {
        Set<String> defaultTopics = defaultAdminClient.listTopics().names().get();
        assertTrue(defaultTopics.containsAll(Arrays.asList("plain", "keyed", "route.a", "route.b", "other", "listened")));
        // bad:x is skipped while the entries around it are still created.
        assertFalse(defaultTopics.contains("bad"));
        TopicDescription plain = describe(defaultAdminClient, "plain");
        // plain gives no counts, so these are the defaults applied: 10 partitions with 2 replicas
        // each.
        assertEquals(10, plain.partitions().size());
        assertEquals(2, plain.partitions().get(0).replicas().size());
        // Replication 2 on the IoT bus as well, which needs both of its brokers.
        assertEquals(2, describe(iotBusAdminClient, "iot").partitions().get(0).replicas().size());
    }

    @Test
    public void sendByTopicGoesOutAsJson() {
        // The Map is written out as JSON, so the value read back parses as an object.
        defaultKafkaSender.convertAndSend("plain", Collections.singletonMap("goals", 3));
        assertEquals(3, JSON.parseObject(receive(defaultKafkaSender, "plain").value()).getIntValue("goals"));
    }

    @Test
    public void sendWithKeyKeepsTheKey() {
        defaultKafkaSender.convertAndSend("keyed", "match-7", "{\"goals\":1}");
        assertEquals("match-7", receive(defaultKafkaSender, "keyed").key());
    }

    @Test
    public void sendByRoutingKeyReachesEveryMatchingTopicOnly() {
        // order.created matches the pattern order.* but not created. So routing patterns must
        // match the whole key, and route.a and route.b get the message while other gets none.
        defaultKafkaSender.convertAndSendTopic("order.created", "{\"order\":5}");
        assertEquals(5, JSON.parseObject(receive(defaultKafkaSender, "route.a").value()).getIntValue("order"));
        assertEquals(5, JSON.parseObject(receive(defaultKafkaSender, "route.b").value()).getIntValue("order"));
        // The flush puts any record bound for other on the broker before its end offset is checked
        // for 0.
        defaultKafkaSender.getKafkaTemplate().flush();
        try (Consumer<String, String> consumer = defaultKafkaSender.getConsumerFactory().createConsumer("other", "")) {
            TopicPartition other = new TopicPartition("other", 0);
            assertEquals(0L, (long) consumer.endOffsets(Collections.singleton(other)).get(other));
        }
    }

    @Test
    public void tracedSendLogsTheUserAndSharesTheIds() {
        // The sender reads the user during this call. It is cleared in finally so it cannot reach
        // later tests on this thread.
        SecurityContext.setUserPrincipal(new User("user-1", "court-1"));
        try {
            defaultKafkaSender.convertAndSend("traced", "match-8", "{\"traceId\":\"trace-1\"}");
        } finally {
            SecurityContext.setUserPrincipal(null);
        }
        // The log record is looked up by reqUrl, which for a keyed send is topic:key.
        JSONObject record = logRecord("traced:match-8");
        assertEquals("Kafka", record.getString("terminalType"));
        assertEquals("trace-1", record.getString("traceId"));
        assertEquals("court-1", record.getString("courtId"));
        assertEquals("user-1", record.getString("initiatorUuid"));
        // dstIp holds the broker list of the cluster the message was sent to.
        assertEquals(defaultCluster.getBrokersAsString(), record.getString("dstIp"));
        // The payload's traceId is kept as sent, while the generated spanId is written into both
        // the payload and the log record.
        JSONObject payload = JSON.parseObject(receive(defaultKafkaSender, "traced").value());
        assertEquals("trace-1", payload.getString("traceId"));
        assertNotNull(payload.getString("spanId"));
        assertEquals(record.getString("spanId"), payload.getString("spanId"));
    }

    @Test
    public void iotBusSenderUsesTheIotBusCluster() throws Exception {
        iotBusKafkaSender.convertAndSend("iot", "bus-1", "{\"device\":9}");
        assertEquals(9, JSON.parseObject(receive(iotBusKafkaSender, "iot").value()).getIntValue("device"));
        assertEquals(iotBusCluster.getBrokersAsString(), logRecord("iot:bus-1").getString("dstIp"));
        // The iot topic exists only on the IoT bus cluster, which shows that the two senders and
        // their topic creation stay apart.
        assertFalse(defaultAdminClient.listTopics().names().get().contains("iot"));
    }

    @Test
    public void listenerOnTheDefaultFactoryReceives() throws Exception {
        defaultKafkaSender.convertAndSend("listened", "{\"goals\":2}");
        // The wait is long because the listener container must first join its group and get
        // partitions.
        String message = listened.poll(60, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals(2, JSON.parseObject(message).getIntValue("goals"));
    }

    public static class Score {
        public String team = "home";
        /**
         * Left null so the test can show that logData keeps null fields in its JSON output.
         */
        public Integer goals;
    }

    @Test
    public void logDataKeepsJsonTextAndWritesObjectsWithNulls() {
        // For JSON text, the given traceId and spanId are kept unchanged.
        JSONObject fromText = JSON.parseObject((String) defaultKafkaSender.logData("t", null, "{\"traceId\":\"t1\",\"spanId\":\"s1\"}"));
        assertEquals("t1", fromText.getString("traceId"));
        assertEquals("s1", fromText.getString("spanId"));

        // An object is written with its null fields included and given a generated traceId.
        JSONObject fromObject = JSON.parseObject((String) defaultKafkaSender.logData("t", null, new Score()));
        assertEquals("home", fromObject.getString("team"));
        assertTrue(fromObject.containsKey("goals"));
        assertNull(fromObject.get("goals"));
        assertNotNull(fromObject.getString("traceId"));

        // Text that is not JSON fails the rewrite and goes out as it came.
        assertEquals("plain words", defaultKafkaSender.logData("t", null, "plain words"));
    }

    // Blocks on the admin future and returns the description of the single topic asked for.
    private static TopicDescription describe(AdminClient adminClient, String topic) throws Exception {
        return adminClient.describeTopics(Collections.singleton(topic)).all().get().get(topic);
    }

    // Parses every captured log line and returns the last whose reqUrl matches. get() throws
    // NoSuchElementException when none matches.
    private static JSONObject logRecord(String reqUrl) {
        return logRecords.list.stream().map(event -> JSON.parseObject(event.getFormattedMessage()))
                .filter(record -> reqUrl.equals(record.getString("reqUrl"))).reduce((first, last) -> last).get();
    }

    // The group id is the topic and the client id suffix is empty. Each topic is written by one
    // test only, so a fresh group starting at the earliest offset finds the single record sent.
    private static ConsumerRecord<String, String> receive(BaseSender sender, String topic) {
        try (Consumer<String, String> consumer = sender.getConsumerFactory().createConsumer(topic, "")) {
            consumer.subscribe(Collections.singleton(topic));
            // Blocks until a record of this topic arrives or KafkaTestUtils times out;
            // try-with-resources closes the consumer either way.
            return KafkaTestUtils.getSingleRecord(consumer, topic);
        }
    }
}
