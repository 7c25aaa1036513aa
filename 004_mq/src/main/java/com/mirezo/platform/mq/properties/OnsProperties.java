/*
 * Binds settings under the prefix tp.mq: an enable flag, name-server address, access credentials,
 * send timeout and the trusted packages list.
 */
package com.mirezo.platform.mq.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ConfigurationProperties(prefix = "tp.mq")
public class OnsProperties {

    /**
     * Off unless tp.mq.enable is set to true.
     */
    private boolean enable = false;

    private String namesrvAddr;
    private String accessKey;
    private String secretKey;

    /**
     * Kept as a String, not a number; the default is 3000.
     */
    private String sendMsgTimeoutMillis = "3000";

    /**
     * 消费时消息体反序列化信任的包（含子包），java.lang、java.math、java.time、java.util、java.util.concurrent 之外的类须列于此
     */
    private List<String> trustedPackages = new ArrayList<>();
}
