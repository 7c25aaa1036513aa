package com.mirezo.platform.mq.ons;

import com.mirezo.platform.mq.config.ConsumerConfig;

/**
 * 消费者服务：调用方实现此接口并注册为 Bean
 * <p>
 * ONS：启动时按 getConsumerConfig() 的 GID、TOPIC、TAG 订阅；
 * Kafka：Bean 标注 {@link com.mirezo.platform.mq.annotation.MqListener} 时按注解订阅
 * </p>
 */
public interface ConsumerService {

    /**
     * 消费者配置（GID、TOPIC、TAG）
     */
    ConsumerConfig getConsumerConfig();

    /**
     * 消费一条消息
     *
     * @param tag    消息标签
     * @param body   反序列化后的消息体
     * @param config 消费者配置，含消息ID
     */
    void execute(String tag, Object body, ConsumerConfig config);
}
