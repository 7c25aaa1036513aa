package com.mirezo.platform.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Launcher of a Kafka broker for the Kafka consumers and producer: the embedded broker of
 * spring-kafka-test (a served package, with its ZooKeeper) on 127.0.0.1.
 */
public final class KafkaServerStub {

    private KafkaServerStub() {
    }

    /**
     * Starts one broker on the given port (0 for a free one) with the given topics; stop it with destroy().
     */
    public static EmbeddedKafkaBroker start(int port, String... topics) {
        int actualPort = port == 0 ? StubsMain.freePort() : port;
        // One broker and one partition per given topic, unlike a multi-broker Kafka cluster.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, topics)
                .kafkaPorts(actualPort)
                .brokerProperty("listeners", "PLAINTEXT://127.0.0.1:" + actualPort)
                .brokerProperty("auto.create.topics.enable", "true");
        broker.afterPropertiesSet();
        return broker;
    }
}
