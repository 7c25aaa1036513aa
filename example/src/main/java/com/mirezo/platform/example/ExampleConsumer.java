/*
 * Logs every message delivered for group GID_TP_EXAMPLE on topic TP_EXAMPLE: getConsumerConfig
 * supplies that group and topic pair, and execute gets each message's tag and body with a config
 * that carries its message id.
 */
package com.mirezo.platform.example;

import com.mirezo.platform.mq.config.ConsumerConfig;
import com.mirezo.platform.mq.ons.ConsumerService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * ONS 消费者：启动时由 ConsumerAutoConfig 订阅 TP_EXAMPLE
 */
@Slf4j
@Component
public class ExampleConsumer implements ConsumerService {

    @Override
    public ConsumerConfig getConsumerConfig() {
        return new ConsumerConfig("GID_TP_EXAMPLE", "TP_EXAMPLE");
    }

    @Override
    public void execute(String tag, Object body, ConsumerConfig config) {
        log.info("收到消息 tag={} body={} messageId={}", tag, body, config.getMessageId());
    }
}
