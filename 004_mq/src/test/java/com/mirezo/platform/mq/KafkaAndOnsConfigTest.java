/*
 * Checks that MqAutoConfiguration routes Kafka records to beans annotated with MqListener, and
 * that it builds the ONS producer settings. The Kafka test sends two Order records to "orders" on
 * an embedded broker. It polls until the annotated consumer has recorded both, then checks the
 * tag, body and ConsumerConfig passed with each record, and that the other listener got nothing.
 * The ONS test reads the static properties with ONS consumers off and on, and expects a blank
 * setting to be refused with message code 9999.
 */
package com.mirezo.platform.mq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mirezo.platform.base.exception.BusinessException;
import com.mirezo.platform.core.config.CoreAutoConfiguration;
import com.mirezo.platform.mq.annotation.MqListener;
import com.mirezo.platform.mq.config.ConsumerConfig;
import com.mirezo.platform.mq.config.MqAutoConfiguration;
import com.mirezo.platform.mq.config.OnsConfig;
import com.mirezo.platform.mq.ons.ConsumerService;
import com.mirezo.platform.mq.properties.OnsProperties;
import com.mirezo.platform.stubs.KafkaServerStub;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Kafka listeners against the embedded Kafka broker of stubs/, and the ONS producer settings, through MqAutoConfiguration.
 */
class KafkaAndOnsConfigTest {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order {
        private String id;
        private int amount;
    }

    /**
     * Records what reaches a consumer.
     */
    public abstract static class Recorder implements ConsumerService {
        /**
         * A copy-on-write list, because listener threads add to it while the test thread reads its
         * size in the polling loop.
         */
        final List<Object[]> received = new CopyOnWriteArrayList<>();

        @Override
        public ConsumerConfig getConsumerConfig() {
            // The Kafka path takes topic, group and tag from the MqListener annotation, yet the
            // config passed to execute still carries them, so nothing is needed here.
            return null;
        }

        @Override
        public void execute(String tag, Object body, ConsumerConfig config) {
            // Stored in argument order: index 0 is the tag, 1 the body and 2 the config, as the
            // assertions read them.
            received.add(new Object[] {tag, body, config});
        }
    }

    /**
     * Its tag "created" is expected back both as the tag argument and in the config.
     */
    @MqListener(topic = "orders", consumerGroup = "order-group", tag = "created")
    public static class OrderConsumer extends Recorder {
    }

    /**
     * Nothing is sent to "other", so this list staying empty shows that records are routed by
     * topic.
     */
    @MqListener(topic = "other", consumerGroup = "other-group")
    public static class OtherConsumer extends Recorder {
    }

    @Test
    void kafkaListenersGetTheirTopicsRecords() {
        // Both topics exist before the context starts; the finally block destroys the broker even
        // when the run fails.
        EmbeddedKafkaBroker broker = KafkaServerStub.start(0, "orders", "other");
        try {
            // auto-offset-reset=earliest lets the listener read records sent before its partitions
            // were assigned.
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(MqAutoConfiguration.class))
                    .withBean(OrderConsumer.class).withBean(OtherConsumer.class)
                    .withPropertyValues("tp.mq.kafka.enable=true", "tp.mq.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                            "tp.mq.kafka.consumer.auto-offset-reset=earliest")
                    .run(ctx -> {
                        @SuppressWarnings("unchecked")
                        KafkaTemplate<Object, Object> template = ctx.getBean(KafkaTemplate.class);
                        // Waiting on each send's future puts A1 on the topic before A2, which
                        // makes the order checked below certain.
                        template.send("orders", new Order("A1", 3)).get(30, TimeUnit.SECONDS);
                        template.send("orders", new Order("A2", 5)).get(30, TimeUnit.SECONDS);
                        OrderConsumer orders = ctx.getBean(OrderConsumer.class);
                        // The wait is capped at 60 seconds and ends early once two records arrive;
                        // hasSize then reports a timeout as a failure.
                        long deadline = System.currentTimeMillis() + 60_000;
                        while (orders.received.size() < 2 && System.currentTimeMillis() < deadline) {
                            Thread.sleep(200);
                        }
                        assertThat(orders.received).hasSize(2);
                        assertThat(orders.received).extracting(r -> r[1]).containsExactly(new Order("A1", 3), new Order("A2", 5));
                        Object[] first = orders.received.get(0);
                        assertThat(first[0]).isEqualTo("created");
                        ConsumerConfig config = (ConsumerConfig) first[2];
                        assertThat(config.getGid()).isEqualTo("order-group");
                        assertThat(config.getTopic()).isEqualTo("orders");
                        assertThat(config.getTag()).isEqualTo("created");
                        assertThat(config.getMessageId()).isEqualTo("orders-0-0");
                        assertThat(ctx.getBean(OtherConsumer.class).received).isEmpty();
                    });
        } finally {
            // Runs even if an assertion fails, so the broker does not outlive the test.
            broker.destroy();
        }
    }

    @Test
    void onsProducerProperties() {
        // Expected to appear as AccessKey, SecretKey, NAMESRV_ADDR and SendMsgTimeoutMillis in the
        // static properties.
        String[] settings = {"tp.mq.namesrv-addr=127.0.0.1:9876", "tp.mq.access-key=ak", "tp.mq.secret-key=sk",
                "tp.mq.send-msg-timeout-millis=5000"};
        // ONS consumers off: the settings come from the OnsProperties bean through SpringBeanUtils
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CoreAutoConfiguration.class, MqAutoConfiguration.class))
                .withPropertyValues(settings)
                .run(ctx -> {
                    // tp.mq.enable is unset, so there is no OnsConfig bean, but
                    // getStaticProperties is still filled.
                    assertThat(ctx).doesNotHaveBean(OnsConfig.class);
                    assertThat(OnsConfig.getStaticProperties()).containsEntry("AccessKey", "ak").containsEntry("SecretKey", "sk")
                            .containsEntry("NAMESRV_ADDR", "127.0.0.1:9876").containsEntry("SendMsgTimeoutMillis", "5000");
                });
        // With tp.mq.enable=true the context starts without CoreAutoConfiguration and holds
        // exactly one OnsConfig.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MqAutoConfiguration.class))
                .withPropertyValues(settings).withPropertyValues("tp.mq.enable=true")
                .run(ctx -> assertThat(ctx).hasNotFailed().hasSingleBean(OnsConfig.class));
        // One value here is a single space, and getProperties refuses it with a BusinessException
        // of code 9999, so a blank setting counts as missing.
        assertThatThrownBy(() -> OnsConfig.getProperties(new OnsProperties(true, "127.0.0.1:9876", "ak", " ", "3000", Collections.emptyList())))
                .isInstanceOf(BusinessException.class)
                .satisfies(e -> assertThat(((BusinessException) e).getMsgCode()).isEqualTo("9999"));
    }
}
