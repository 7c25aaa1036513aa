/*
 * Binds Spring Boot settings under the prefix tp.mq.kafka into one Kafka settings object, with
 * nested producer and consumer groups bound from tp.mq.kafka.producer and tp.mq.kafka.consumer.
 * Lombok generates the accessors, and the field initializers are the defaults that stay in place
 * for any key left unset.
 */
package com.mirezo.platform.mq.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@Data
@ConfigurationProperties(prefix = "tp.mq.kafka")
public class KafkaProperties {

    /**
     * Off unless tp.mq.kafka.enable is set to true.
     */
    private boolean enable = false;

    private String bootstrapServers;

    /**
     * Created up front, so nested keys bind into an existing instance and an absent producer
     * section still yields the defaults below.
     */
    @NestedConfigurationProperty
    private ProducerProperties producer = new ProducerProperties();

    @NestedConfigurationProperty
    private ConsumerProperties consumer = new ConsumerProperties();

    @Data
    public static class ProducerProperties {
        private String acks = "all";
        private Integer retries = 3;
        private Integer batchSize = 16384;
        private Integer lingerMs = 1;
        /**
         * 33554432 bytes is 32 × 1024 × 1024, i.e. 32 MiB.
         */
        private Long bufferMemory = 33554432L;
        private String keySerializer = "org.apache.kafka.common.serialization.StringSerializer";
        private String valueSerializer = "org.springframework.kafka.support.serializer.JsonSerializer";
    }

    @Data
    public static class ConsumerProperties {
        private String groupId;
        /**
         * Auto-commit is off by default, so autoCommitIntervalMs has no effect until this is true.
         */
        private Boolean enableAutoCommit = false;
        private Integer autoCommitIntervalMs = 1000;
        private Integer sessionTimeoutMs = 10000;

        private String keyDeserializer = "org.apache.kafka.common.serialization.StringDeserializer";
        private String valueDeserializer = "org.springframework.kafka.support.serializer.JsonDeserializer";
        private String trustedPackages = "*";
        private String autoOffsetReset = "latest";
        private Integer maxPollRecords = 500;
        private Integer maxPollIntervalMs = 300000;

        // 并发消费者数量
        private Integer concurrency = 1;

    }
}
