/*
 * Sets up Kafka messaging when tp.mq.kafka.enable is true: a producer factory and KafkaTemplate
 * built from KafkaProperties, plus one consumer container per listener bean. Once every singleton
 * exists, beans annotated @MqListener with mqType kafka are found. Each gets a container that
 * combines the shared consumer settings with the annotation's topic, group and concurrency, and
 * every record is handed to the bean's execute. Started containers are kept in a list so that
 * destroy can stop them at shutdown.
 */
package com.mirezo.platform.mq.config;

import com.mirezo.platform.mq.annotation.MqListener;
import com.mirezo.platform.mq.ons.ConsumerService;
import com.mirezo.platform.mq.properties.KafkaProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.serializer.JsonDeserializer;

/**
 * Kafka配置：tp.mq.kafka.*
 * <p>
 * 提供 KafkaTemplate；为每个 mqType 为 kafka 的 {@link MqListener} Bean 创建监听容器，
 * 消息交给该 Bean（ConsumerService）的 execute
 * </p>
 */
@Slf4j
@Configuration
@ConditionalOnProperty(prefix = "tp.mq.kafka", name = "enable", havingValue = "true")
@RequiredArgsConstructor
public class KafkaConfig implements SmartInitializingSingleton, DisposableBean {

    /**
     * Supplies the bootstrap servers and the producer and consumer settings.
     */
    private final KafkaProperties kafkaProperties;

    private final ApplicationContext applicationContext;

    /**
     * Filled by afterSingletonsInstantiated; destroy stops each container in it.
     */
    private final List<ConcurrentMessageListenerContainer<Object, Object>> containers = new ArrayList<>();

    /**
     * Maps the bootstrap servers and each producer setting to its Kafka config key; producer
     * options not set here keep Kafka's defaults.
     */
    @Bean
    public ProducerFactory<Object, Object> kafkaProducerFactory() {
        KafkaProperties.ProducerProperties producer = kafkaProperties.getProducer();
        Map<String, Object> props = new HashMap<>();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaProperties.getBootstrapServers());
        props.put(ProducerConfig.ACKS_CONFIG, producer.getAcks());
        props.put(ProducerConfig.RETRIES_CONFIG, producer.getRetries());
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, producer.getBatchSize());
        props.put(ProducerConfig.LINGER_MS_CONFIG, producer.getLingerMs());
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, producer.getBufferMemory());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, producer.getKeySerializer());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, producer.getValueSerializer());
        return new DefaultKafkaProducerFactory<>(props);
    }

    /**
     * Sending template backed by the producer factory bean above.
     */
    @Bean
    public KafkaTemplate<Object, Object> kafkaTemplate(ProducerFactory<Object, Object> kafkaProducerFactory) {
        return new KafkaTemplate<>(kafkaProducerFactory);
    }

    /**
     * 所有单例创建后，为 @MqListener(mqType = "kafka") 的 Bean 创建并启动监听容器
     */
    @Override
    public void afterSingletonsInstantiated() {
        for (Map.Entry<String, Object> entry : applicationContext.getBeansWithAnnotation(MqListener.class).entrySet()) {
            Object bean = entry.getValue();
            // The annotation is read by bean name; a null result or any other mqType skips the
            // bean, and the comparison ignores case, so KAFKA also matches.
            MqListener listener = applicationContext.findAnnotationOnBean(entry.getKey(), MqListener.class);
            if (listener == null || !"kafka".equalsIgnoreCase(listener.mqType())) {
                continue;
            }
            // An annotated bean that cannot receive messages is logged and skipped instead of
            // failing startup.
            if (!(bean instanceof ConsumerService)) {
                log.error("@MqListener的Bean未实现ConsumerService，忽略：{}", bean.getClass().getName());
                continue;
            }
            // An exception from startContainer ends the loop, so listener beans later in the map
            // get no container.
            containers.add(startContainer(listener, (ConsumerService) bean));
        }
    }

    /**
     * Builds, starts and returns the container for one annotated bean; the caller keeps it for
     * shutdown.
     */
    private ConcurrentMessageListenerContainer<Object, Object> startContainer(MqListener listener, ConsumerService service) {
        // The annotation's topic is the only subscription; the group id is set here and also in
        // the consumer properties.
        ContainerProperties containerProperties = new ContainerProperties(listener.topic());
        containerProperties.setGroupId(listener.consumerGroup());
        // Called for each record on a container consumer thread; the record key is not used, and
        // only the value reaches execute.
        containerProperties.setMessageListener((MessageListener<Object, Object>) record -> {
            // The message id is topic-partition-offset, which identifies one record within the
            // cluster, e.g. orders-2-1045.
            String messageId = record.topic() + "-" + record.partition() + "-" + record.offset();
            // The tag comes from the annotation, not from the record, so every message delivered
            // to this bean carries the same tag; the fully qualified name separates this package's
            // ConsumerConfig from Kafka's imported one.
            service.execute(listener.tag(), record.value(),
                    new com.mirezo.platform.mq.config.ConsumerConfig(listener.consumerGroup(), listener.topic(), messageId, listener.tag()));
        });
        // Each container gets its own consumer factory, carrying this listener's group id on top
        // of the shared settings.
        ConcurrentMessageListenerContainer<Object, Object> container =
                new ConcurrentMessageListenerContainer<>(new DefaultKafkaConsumerFactory<>(consumerProps(listener)), containerProperties);
        // Sets how many consumers the container runs; the topic's partitions are spread across
        // them, and consumers beyond the partition count stay idle.
        container.setConcurrency(listener.concurrency());
        // Names the container after its topic and group, e.g. mqListener-orders-g1.
        container.setBeanName("mqListener-" + listener.topic() + "-" + listener.consumerGroup());
        // These containers are created with new and not registered as beans, so they are started
        // here and stopped only by destroy.
        container.start();
        log.info("Kafka消费者启动，TOPIC={}，GROUP={}", listener.topic(), listener.consumerGroup());
        return container;
    }

    /**
     * Shared consumer settings plus this listener's group; the trusted packages limit which types
     * JsonDeserializer may build from type headers.
     */
    private Map<String, Object> consumerProps(MqListener listener) {
        KafkaProperties.ConsumerProperties consumer = kafkaProperties.getConsumer();
        Map<String, Object> props = new HashMap<>();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaProperties.getBootstrapServers());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, listener.consumerGroup());
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, consumer.getEnableAutoCommit());
        props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, consumer.getAutoCommitIntervalMs());
        props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, consumer.getSessionTimeoutMs());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, consumer.getKeyDeserializer());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, consumer.getValueDeserializer());
        props.put(JsonDeserializer.TRUSTED_PACKAGES, consumer.getTrustedPackages());
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, consumer.getAutoOffsetReset());
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, consumer.getMaxPollRecords());
        props.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, consumer.getMaxPollIntervalMs());
        return props;
    }

    @Override
    public void destroy() {
        // Stops each container started at startup when the context closes, so its consumers stop
        // polling.
        containers.forEach(ConcurrentMessageListenerContainer::stop);
    }
}
