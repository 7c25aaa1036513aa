package com.mirezo.platform.mq.config;

import com.mirezo.platform.mq.properties.KafkaProperties;
import com.mirezo.platform.mq.properties.OnsProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 描述：消息中间件统一配置类
 *
 */
@Configuration
@EnableConfigurationProperties({KafkaProperties.class,OnsProperties.class})
@Import(value = {KafkaConfig.class, OnsConfig.class,ConsumerAutoConfig.class})
public class MqAutoConfiguration {
}
