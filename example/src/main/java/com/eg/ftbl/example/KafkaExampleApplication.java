/*
 * Runs a console loop over standard input that sends messages through the default or IoT bus Kafka
 * sender, and prints each record that the two listeners receive. Each input line is split into a
 * command word and an argument string. A leading iotbus switches the sender for that line only. A
 * user command stores a User in the thread-local SecurityContext, so it affects the later sends
 * made by the thread that reads the input.
 */
package com.eg.ftbl.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.kafka.BaseSender;
import com.eg.ftbl.common.component.kafka.DefaultKafkaSender;
import com.eg.ftbl.common.component.kafka.IotBusKafkaSender;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * <B>说明：</B><BR>
 *     示例应用：从标准输入读取命令，通过两个集群的发送者发送，并打印收到的消息。
 *     send TOPIC MESSAGE | sendkey TOPIC KEY MESSAGE | route ROUTINGKEY MESSAGE, led by iotbus
 *     for the IoT bus cluster; user UUID COURTUUID sets the user of the sends that follow.
 *
 * */
@SpringBootApplication(scanBasePackages = "com.eg.ftbl")
public class KafkaExampleApplication implements CommandLineRunner {
    @Autowired
    private DefaultKafkaSender defaultKafkaSender;
    @Autowired
    private IotBusKafkaSender iotBusKafkaSender;

    public static void main(String[] args) {
        SpringApplication.run(KafkaExampleApplication.class, args);
    }

    /**
     * The expression strips everything from a colon up to the next comma, then splits on commas.
     * So "plain, keyed:2, route.a:1" subscribes to plain, keyed and route.a, and "iot:1:2" becomes
     * iot.
     */
    @KafkaListener(topics = "#{'${spring.kafka.create.topics}'.replaceAll(':[^,]*', '').split('\\s*,\\s*')}",
            containerFactory = "defaultListenerContainerFactory")
    public void receiveDefault(ConsumerRecord<String, String> record) {
        System.out.println("received " + record.topic() + " " + record.key() + " " + record.value());
    }

    /**
     * Parses the IoT bus topic list the same way and uses the IoT bus container factory, then
     * prints records exactly as the default listener does.
     */
    @KafkaListener(topics = "#{'${iotbus.kafka.create.topics}'.replaceAll(':[^,]*', '').split('\\s*,\\s*')}",
            containerFactory = "iotBusListenerContainerFactory")
    public void receiveIotBus(ConsumerRecord<String, String> record) {
        receiveDefault(record);
    }

    @Override
    public void run(String... args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends only when standard input reaches end of stream.
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps the rest of the line, inner spaces included, as one argument
            // string. An empty line gives a single empty word, which fails later on words[1] and
            // prints the usage.
            String[] words = line.trim().split("\\s+", 2);
            // The default sender is chosen again on every line, so an iotbus prefix never carries
            // over to the next line.
            BaseSender sender = defaultKafkaSender;
            // A bare iotbus with nothing after it fails the length check and stays on the default
            // sender. Reading words[1] then throws, and the usage is printed.
            if ("iotbus".equals(words[0]) && words.length == 2) {
                sender = iotBusKafkaSender;
                words = words[1].split("\\s+", 2);
            }
            try {
                // sendkey splits into three parts (topic, key, message) and the other commands
                // into two. The last part keeps its inner spaces, so "send plain a b" sends "a b"
                // to plain. Too few parts make a[1] or a[2] throw ArrayIndexOutOfBoundsException.
                String[] a = words[1].split("\\s+", "sendkey".equals(words[0]) ? 3 : 2);
                switch (words[0]) {
                    case "send": sender.convertAndSend(a[0], a[1]); break;
                    case "sendkey": sender.convertAndSend(a[0], a[1], a[2]); break;
                    case "route": sender.convertAndSendTopic(a[0], a[1]); break;
                    // The user is stored for this thread only and stays until another user line
                    // replaces it.
                    case "user": SecurityContext.setUserPrincipal(new User(a[0], a[1])); break;
                    default: throw new IllegalArgumentException(words[0]);
                }
            } catch (RuntimeException e) {
                // Any runtime failure prints this same text: an unknown command, missing
                // arguments, or an exception from the sender. The loop then goes on with the next
                // line.
                System.out.println("usage: [iotbus] send TOPIC MESSAGE | sendkey TOPIC KEY MESSAGE | route ROUTINGKEY MESSAGE | user UUID COURTUUID");
            }
        }
    }
}
