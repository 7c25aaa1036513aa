package com.mirezo.platform.mq.config;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.mirezo.platform.mq.ons.ConsumerService;
import com.mirezo.platform.mq.properties.OnsProperties;
import com.mirezo.platform.base.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 描述：消费者启动类
 *
 */
@Configuration
@EnableConfigurationProperties(OnsProperties.class)
@ConditionalOnProperty(prefix = "tp.mq", name = "enable", havingValue = "true")
@RequiredArgsConstructor
public class ConsumerAutoConfig {

    private static Logger log = LoggerFactory.getLogger(ConsumerAutoConfig.class);

    @PostConstruct
    public void init() {
        if (MapUtils.isEmpty(consumerServiceMap)) {
            log.error("未找到消费者，消费者初始化取消");
            return;
        }
        Iterator<ConsumerService> consumers = consumerServiceMap.values().iterator();

        Map<String, ConsumerService> consumerMap = new HashMap<>();
        Map<String, String> gidMap = new HashMap<>();
        Map<String, String> tagMap = new HashMap<>();

        while (consumers.hasNext()) {

            ConsumerService consumer = consumers.next();

            ConsumerConfig consumerConfig = consumer.getConsumerConfig();

            if (null == consumerConfig
                    || StringUtils.isBlank(consumerConfig.getGid())
                    || StringUtils.isBlank(consumerConfig.getTopic())) {
                log.error("未获取TOPIC或GID配置，本次初始化取消");
                continue;
            }

            log.info("GID=" + consumerConfig.getGid() + "，TOPIC=" + consumerConfig.getTopic());

            consumerMap.put(consumerConfig.getGid(), consumer);
            gidMap.put(consumerConfig.getGid(), consumerConfig.getTopic());
            tagMap.put(consumerConfig.getGid(), consumerConfig.getTag());

        }
        Properties properties = new Properties();
        properties.put("AccessKey", onsProperties.getAccessKey());
        properties.put("SecretKey", onsProperties.getSecretKey());
        properties.put("NAMESRV_ADDR", onsProperties.getNamesrvAddr());

        for (Map.Entry<String, ConsumerService> map : consumerMap.entrySet()) {

            properties.put("GROUP_ID", map.getKey());
            properties.put("ConsumerId", map.getKey());

            Consumer consumer = ONSFactory.createConsumer(properties);
            String tag = tagMap.get(map.getKey());
            if (StringUtils.isEmpty(tag)) {
                tag = "*";
            }
            consumer.subscribe(gidMap.get(map.getKey()), tag, (message, context) -> {
                try {
                    ConsumerConfig config = new ConsumerConfig(map.getKey(), gidMap.get(map.getKey()), tagMap.get(map.getKey()));
                    config.setMessageId(message.getMsgID());
                    map.getValue().execute(message.getTag(), deserialize(message.getBody()), config);

                } catch (Exception e) {
                    log.error("消费者消费异常：" + e.getMessage());
                    throw new BusinessException("0033", "消费异常");
                }

                return Action.CommitMessage;
            });

            consumer.start();
        }

    }



    private final OnsProperties onsProperties;


    public static Object deserialize(byte[] bytes) {
        Object result = null;

        if (isEmpty(bytes)) {
            return null;
        }

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteStream);
                try {
                    result = objectInputStream.readObject();
                } catch (ClassNotFoundException ex) {
                    throw new Exception("Failed to deserialize object type", ex);
                }
            } catch (Throwable t) {
                throw new Exception("Failed to deserialize", t);
            }
        } catch (Exception e) {
            log.error("Failed to deserialize", e);
        }
        return result;
    }

    @Autowired(required = false)
    private Map<String, ConsumerService> consumerServiceMap;

    /**
     * <p>isEmpty.</p>
     *
     * @param data data.
     * @return a boolean.
     */
    public static boolean isEmpty(byte[] data) {
        return (data == null || data.length == 0);
    }
}
