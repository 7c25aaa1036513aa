/*
 * Builds and caches the ONS client Properties (access key, secret key, name server address, send
 * timeout) in static fields, so static callers can reach them without an injected bean.
 * initStaticProperties fills both caches once the bean is created; getStaticProperties can also
 * build them lazily, falling back to a SpringBeanUtils lookup for the OnsProperties. Both paths go
 * through getProperties, which checks the required values.
 */
package com.mirezo.platform.mq.config;

import com.mirezo.platform.core.util.SpringBeanUtils;
import com.mirezo.platform.mq.properties.OnsProperties;
import com.mirezo.platform.base.constant.RspCodeConstants;
import com.mirezo.platform.base.exception.BusinessException;

import java.util.Properties;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@EnableConfigurationProperties(OnsProperties.class)
@ConditionalOnProperty(prefix = "tp.mq", name = "enable", havingValue = "true")
@RequiredArgsConstructor
public class OnsConfig {

    private final OnsProperties onsProperties;
    private static OnsProperties staticOnsProperties;
    private static Properties staticProperties;
    private static final Object lock = new Object();

    /**
     * Runs after constructor injection; the first instance to run fills the caches, and a missing
     * required key throws here, so creation of this bean fails.
     */
    @PostConstruct
    public void initStaticProperties() {
        if (staticOnsProperties == null) {
            synchronized (lock) {
                if (staticOnsProperties == null) {
                    staticOnsProperties = onsProperties;
                }
            }
        }
        if (staticProperties == null) {
            synchronized (lock) {
                if (staticProperties == null) {
                    staticProperties = createProperties(onsProperties);
                }
            }
        }
    }
    public static Properties getStaticProperties() {
        // Stays null, and null is returned, when getStaticOnsProperties yields no OnsProperties.
        if (staticProperties == null) {
            synchronized (lock) {
                if (staticProperties == null) {
                    OnsProperties props = getStaticOnsProperties();
                    if (props != null) {
                        staticProperties = createStaticProperties(props);
                    }
                }
            }
        }
        return staticProperties;
    }

    public static OnsProperties getStaticOnsProperties() {
        // This lookup runs outside the lock and only on first demand, when no bean has set the
        // cache yet.
        if (staticOnsProperties == null) {
            staticOnsProperties = SpringBeanUtils.getBean(OnsProperties.class);
        }
        return staticOnsProperties;
    }

    private static Properties createStaticProperties(OnsProperties onsProps) {
        return getProperties(onsProps);
    }

    private Properties createProperties(OnsProperties onsProps) {
        return getProperties(onsProps);
    }

    /**
     * Returns a new Properties on each call; the static cache holds only the first result built.
     */
    public static Properties getProperties(OnsProperties onsProps) {
        Properties properties = new Properties();
        String accessKey = onsProps.getAccessKey();
        String secretKey = onsProps.getSecretKey();
        String onsAddr = onsProps.getNamesrvAddr();
        String sendMsgTimeoutMillis = onsProps.getSendMsgTimeoutMillis();

        // Access key, secret key and name server address are required; the send timeout is set as
        // given.
        if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey) || StringUtils.isBlank(onsAddr)) {
            log.error("未获取ONS相关配置：mq.accessKey|secretKey|onsAddr");
            throw new BusinessException(RspCodeConstants.RESPCODE_ERROR, "未获取ONS相关配置：mq.accessKey|secretKey|onsAddr");
        }

        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        properties.setProperty("SendMsgTimeoutMillis", sendMsgTimeoutMillis);
        properties.put("NAMESRV_ADDR", onsAddr);
        return properties;
    }


}
