/*
 * Starts message consumers when tp.mq.enable is true: after injection it gathers every
 * ConsumerService bean, keys each by the group id from its ConsumerConfig, and creates, subscribes
 * and starts one ONS consumer per group. Each delivered message body is deserialized through a
 * class whitelist (fixed JDK packages plus tp.mq.trusted-packages) and passed with its tag and a
 * fresh ConsumerConfig to the service's execute. Started consumers are kept in a list so destroy
 * can shut them down when the context closes.
 */
package com.mirezo.platform.mq.config;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.mirezo.platform.mq.ons.ConsumerService;
import com.mirezo.platform.mq.properties.OnsProperties;
import com.mirezo.platform.base.constant.RspCodeConstants;
import com.mirezo.platform.base.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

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

    /**
     * 消息体反序列化时始终信任的 JDK 包（不含子包），其余类须在 tp.mq.trusted-packages 之内
     */
    private static final List<String> JDK_PACKAGES = Arrays.asList("java.lang", "java.math", "java.time", "java.util", "java.util.concurrent");

    /**
     * 已启动的消费者，容器关闭时逐个关闭
     */
    private final List<Consumer> startedConsumers = new ArrayList<>();

    @PostConstruct
    public void init() {
        // With no ConsumerService beans the optional injection leaves the map null or empty, and
        // no consumer is created.
        if (MapUtils.isEmpty(consumerServiceMap)) {
            log.error("未找到消费者，消费者初始化取消");
            return;
        }
        Iterator<ConsumerService> consumers = consumerServiceMap.values().iterator();

        // Three maps keyed by group id; a later service reporting an already seen gid overwrites
        // the earlier one in all three, so only one consumer is built per gid.
        Map<String, ConsumerService> consumerMap = new HashMap<>();
        Map<String, String> topicMap = new HashMap<>();
        Map<String, String> tagMap = new HashMap<>();

        while (consumers.hasNext()) {

            ConsumerService consumer = consumers.next();

            ConsumerConfig consumerConfig = consumer.getConsumerConfig();

            // A service without a config, gid or topic is skipped, not fatal; the rest are still
            // registered.
            if (null == consumerConfig
                    || StringUtils.isBlank(consumerConfig.getGid())
                    || StringUtils.isBlank(consumerConfig.getTopic())) {
                log.error("未获取TOPIC或GID配置，本次初始化取消");
                continue;
            }

            log.info("GID=" + consumerConfig.getGid() + "，TOPIC=" + consumerConfig.getTopic());

            consumerMap.put(consumerConfig.getGid(), consumer);
            topicMap.put(consumerConfig.getGid(), consumerConfig.getTopic());
            tagMap.put(consumerConfig.getGid(), consumerConfig.getTag());

        }
        Properties properties = new Properties();
        properties.put("AccessKey", onsProperties.getAccessKey());
        properties.put("SecretKey", onsProperties.getSecretKey());
        properties.put("NAMESRV_ADDR", onsProperties.getNamesrvAddr());

        for (Map.Entry<String, ConsumerService> entry : consumerMap.entrySet()) {

            // The same Properties instance is reused, so the group keys are overwritten for each
            // gid before createConsumer is called.
            properties.put("GROUP_ID", entry.getKey());
            properties.put("ConsumerId", entry.getKey());

            Consumer consumer = ONSFactory.createConsumer(properties);
            String tag = tagMap.get(entry.getKey());
            // A null or empty tag subscribes to every tag through "*", while the ConsumerConfig
            // handed to execute still carries the original tag.
            if (StringUtils.isEmpty(tag)) {
                tag = "*";
            }
            consumer.subscribe(topicMap.get(entry.getKey()), tag, (message, context) -> {
                try {
                    // A new ConsumerConfig per message keeps one delivery's message id apart from
                    // another's.
                    ConsumerConfig config = new ConsumerConfig(entry.getKey(), topicMap.get(entry.getKey()), tagMap.get(entry.getKey()));
                    config.setMessageId(message.getMsgID());
                    entry.getValue().execute(message.getTag(), deserialize(message.getBody(), onsProperties.getTrustedPackages()), config);

                } catch (Exception e) {
                    log.error("消费者消费异常：" + e.getMessage());
                    throw new BusinessException(RspCodeConstants.RESPCODE_ERROR_CONSUMER_FAILURE, "消费异常");
                }

                return Action.CommitMessage;
            });

            consumer.start();
            // Only consumers whose start call returned are recorded for shutdown.
            startedConsumers.add(consumer);
        }

    }

    @PreDestroy
    public void destroy() {
        startedConsumers.forEach(Consumer::shutdown);
    }



    /**
     * Supplies the credentials, name server address and trusted packages; set through the
     * generated constructor.
     */
    private final OnsProperties onsProperties;


    /**
     * 反序列化消息体，只接受 JDK_PACKAGES 与 trustedPackages（含子包）中的类；失败时抛出异常，消息稍后重新投递
     */
    public static Object deserialize(byte[] bytes, List<String> trustedPackages) {
        Object result = null;

        // Null or empty input yields null without opening a stream, so a message with no body
        // reaches execute with a null payload.
        if (isEmpty(bytes)) {
            return null;
        }

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            try {
                // resolveClass is invoked for each class descriptor read from the stream, so every
                // class in the object graph, not only the top-level one, must pass isTrusted
                // before it is loaded.
                ObjectInputStream objectInputStream = new ObjectInputStream(byteStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isTrusted(desc.getName(), trustedPackages)) {
                            throw new InvalidClassException(desc.getName(), "不在信任的包内");
                        }
                        return super.resolveClass(desc);
                    }
                };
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
            throw new IllegalArgumentException("Failed to deserialize", e);
        }
        return result;
    }

    /**
     * 类名（数组取其元素类型）所在的包是否受信任；基本类型及其数组总是受信任
     */
    private static boolean isTrusted(String className, List<String> trustedPackages) {
        // Strips array brackets: "[Ljava.lang.String;" becomes "Ljava.lang.String;", then the L
        // and trailing semicolon are cut to "java.lang.String", package "java.lang", trusted; "[I"
        // has no L and is accepted as a primitive array.
        String name = className.replaceFirst("^\\[+", "");
        if (name.length() != className.length()) {
            if (!name.startsWith("L")) {
                return true;
            }
            name = name.substring(1, name.length() - 1);
        }
        String packageName = name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
        // JDK packages match exactly, so a class in java.util.function is not trusted by this
        // list.
        if (JDK_PACKAGES.contains(packageName)) {
            return true;
        }
        for (String trusted : trustedPackages) {
            // Trusted entries cover subpackages: with "com.foo", package "com.foo.bar" passes
            // while "com.foobar" fails because of the required dot.
            if (packageName.equals(trusted) || packageName.startsWith(trusted + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spring fills this with the ConsumerService beans keyed by bean name; it stays null when
     * there are none.
     */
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
