/*
 * Tests the ONS consumer path end to end, and the guard on message bodies. The first test starts a
 * RocketMQ stub and registers two ConsumerService beans. It sends three Java-serialized bodies
 * under different tags through a producer built from OnsConfig's static properties, then waits for
 * them. Each body must arrive with its tag and a config holding the gid, topic and the producer's
 * message id. The consumer with a blank topic must get nothing. The second test calls
 * ConsumerAutoConfig.deserialize directly to show which payloads the trusted-package list lets
 * through.
 */
package com.mirezo.platform.mq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.mirezo.platform.mq.config.ConsumerAutoConfig;
import com.mirezo.platform.mq.config.ConsumerConfig;
import com.mirezo.platform.mq.config.MqAutoConfiguration;
import com.mirezo.platform.mq.config.OnsConfig;
import com.mirezo.platform.mq.ons.ConsumerService;
import com.mirezo.platform.stubs.RocketMqServerStub;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * ConsumerAutoConfig subscribes ConsumerService beans through the ONS client, against RocketMQ from stubs/.
 */
class OnsConsumerTest {

    /**
     * Records what reaches a consumer.
     */
    public static class Recorder implements ConsumerService {
        /**
         * Thread-safe, because the ONS client delivers on its own threads while the test polls the
         * size.
         */
        final List<Object[]> received = new CopyOnWriteArrayList<>();
        /**
         * Returned by getConsumerConfig, which is what ConsumerAutoConfig subscribes with.
         */
        private final ConsumerConfig config;

        Recorder(ConsumerConfig config) {
            this.config = config;
        }

        @Override
        public ConsumerConfig getConsumerConfig() {
            return config;
        }

        @Override
        public void execute(String tag, Object body, ConsumerConfig config) {
            // Index 0 is the tag, 1 the body and 2 the config, as the assertions read them.
            received.add(new Object[] {tag, body, config});
        }
    }

    /**
     * A message body of the application's own type.
     */
    public static class Order implements Serializable {
        /**
         * Order has no equals, so the test compares this field after deserialization. Its package
         * com.mirezo.platform.mq has to be trusted for it to pass.
         */
        final String id;

        Order(String id) {
            this.id = id;
        }
    }

    /**
     * Plain Java serialization, the form the consumer turns back into objects.
     */
    private static byte[] serialize(Serializable body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }
        // Read only after the try block has closed the stream, because closing flushes the
        // buffered object data into the byte array.
        return bytes.toByteArray();
    }

    @Test
    void consumerGetsEachMessageWithItsTagAndBody() throws Exception {
        RocketMqServerStub rocketMq = RocketMqServerStub.start(0, 0);
        // The topic is created before the context starts and subscribes.
        rocketMq.createTopic("TP_ORDERS");
        Recorder orders = new Recorder(new ConsumerConfig("GID_TP_ORDERS", "TP_ORDERS"));
        // A topic of a single space is expected to be skipped, not subscribed; the last assertion
        // checks that this consumer stays empty.
        Recorder skipped = new Recorder(new ConsumerConfig("GID_TP_SKIPPED", " "));
        try {
            // trusted-packages=com.mirezo.platform.mq is what lets the Order body through.
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(MqAutoConfiguration.class))
                    .withBean("ordersConsumer", Recorder.class, () -> orders)
                    .withBean("skippedConsumer", Recorder.class, () -> skipped)
                    .withPropertyValues("tp.mq.enable=true", "tp.mq.namesrv-addr=" + rocketMq.getNamesrvAddr(),
                            "tp.mq.access-key=ak", "tp.mq.secret-key=sk", "tp.mq.trusted-packages=com.mirezo.platform.mq")
                    .run(ctx -> {
                        assertThat(ctx).hasNotFailed();
                        // Built from the same static properties the context filled, so it reaches
                        // the stub's name server with the same keys.
                        Producer producer = ONSFactory.createProducer(OnsConfig.getStaticProperties());
                        producer.start();
                        List<String> ids = new ArrayList<>();
                        HashMap<String, Integer> body = new HashMap<>();
                        body.put("amount", 7);
                        // The three bodies are a String, a HashMap and the test's own Order, each
                        // under its own tag so that results can be keyed by tag.
                        ids.add(producer.send(new Message("TP_ORDERS", "CREATED", serialize("order-1"))).getMessageId());
                        ids.add(producer.send(new Message("TP_ORDERS", "PAID", serialize(body))).getMessageId());
                        ids.add(producer.send(new Message("TP_ORDERS", "SHIPPED", serialize(new Order("order-2")))).getMessageId());
                        producer.shutdown();

                        // The wait is capped at 90 seconds and ends once three messages are
                        // recorded.
                        long deadline = System.currentTimeMillis() + 90_000;
                        while (orders.received.size() < 3 && System.currentTimeMillis() < deadline) {
                            Thread.sleep(200);
                        }
                        // Keyed by tag because delivery order is not asserted; containsOnlyKeys
                        // then checks that all three tags arrived.
                        Map<String, Object[]> byTag = new HashMap<>();
                        orders.received.forEach(r -> byTag.put((String) r[0], r));
                        assertThat(byTag).containsOnlyKeys("CREATED", "PAID", "SHIPPED");
                        assertThat(byTag.get("CREATED")[1]).isEqualTo("order-1");
                        assertThat(byTag.get("PAID")[1]).isEqualTo(body);
                        assertThat(((Order) byTag.get("SHIPPED")[1]).id).isEqualTo("order-2");
                        ConsumerConfig config = (ConsumerConfig) byTag.get("CREATED")[2];
                        assertThat(config.getGid()).isEqualTo("GID_TP_ORDERS");
                        assertThat(config.getTopic()).isEqualTo("TP_ORDERS");
                        // The config handed to execute carries the id that the producer got back
                        // for that send.
                        assertThat(config.getMessageId()).isEqualTo(ids.get(0));
                        assertThat(skipped.received).isEmpty();
                    });
        } finally {
            rocketMq.stop();
        }
    }

    @Test
    void bodyOutsideTheTrustedPackagesOrNotSerializedIsRefused() throws Exception {
        byte[] order = serialize(new Order("order-3"));
        // A String array passes even with an empty trusted list.
        assertThat(ConsumerAutoConfig.deserialize(serialize(new String[] {"a"}), Collections.emptyList())).isEqualTo(new String[] {"a"});
        // "com.mirezo" is a prefix of Order's package on whole segments, so Order is accepted.
        assertThat(ConsumerAutoConfig.deserialize(order, Collections.singletonList("com.mirezo"))).isInstanceOf(Order.class);
        // "com.mirezo.platform.m" is only a text prefix, not a whole package segment, and is
        // refused.
        assertThatThrownBy(() -> ConsumerAutoConfig.deserialize(order, Collections.singletonList("com.mirezo.platform.m")))
                .isInstanceOf(IllegalArgumentException.class);
        // An array of an untrusted element type is refused, just like the bare type.
        assertThatThrownBy(() -> ConsumerAutoConfig.deserialize(serialize(new Order[] {new Order("x")}), Collections.emptyList()))
                .isInstanceOf(IllegalArgumentException.class);
        // Raw UTF-8 text with no Java serialization stream is refused with
        // IllegalArgumentException, not returned as a string.
        assertThatThrownBy(() -> ConsumerAutoConfig.deserialize("order-4".getBytes(StandardCharsets.UTF_8), Collections.emptyList()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
