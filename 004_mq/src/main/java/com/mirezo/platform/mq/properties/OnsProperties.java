package com.mirezo.platform.mq.properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ConfigurationProperties(prefix = "tp.mq")
public class OnsProperties {

    private boolean enable = false;

    private String namesrvAddr;
    private String accessKey;
    private String secretKey;

    private String sendMsgTimeoutMillis = "3000";
}
