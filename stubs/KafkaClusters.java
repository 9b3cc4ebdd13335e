/*
 * Stand-in for the two Kafka clusters the library talks to. It is no Kafka installation: it hands
 * on to spring-kafka-test's KafkaEmbedded, real brokers with their own ZooKeeper, run in this JVM
 * until it is stopped. The default cluster listens on localhost:9092,9093 and the IoT bus cluster
 * on localhost:9094,9095: two brokers each, so the default replication factor 2 holds.
 */
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.rule.KafkaEmbedded;

public class KafkaClusters {

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        KafkaEmbedded defaultCluster = start(9092, 9093);
        KafkaEmbedded iotBusCluster = start(9094, 9095);
        System.out.println("default cluster " + defaultCluster.getBrokersAsString()
                + ", IoT bus cluster " + iotBusCluster.getBrokersAsString() + "; Ctrl-C stops them");
        Thread.currentThread().join();
    }

    private static KafkaEmbedded start(int... ports) throws Exception {
        KafkaEmbedded cluster = new KafkaEmbedded(ports.length);
        cluster.setKafkaPorts(ports);
        cluster.before();
        return cluster;
    }
}
