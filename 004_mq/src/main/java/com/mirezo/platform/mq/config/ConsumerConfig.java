/*
 * Holds a consumer's group id, topic, tag and message id; ConsumerAutoConfig reads gid, topic and
 * tag to subscribe and builds a new instance for each delivered message.
 */
package com.mirezo.platform.mq.config;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConsumerConfig {
    private String gid;
    private String topic;
    private String messageId;
    private String tag;

    @Deprecated
    public ConsumerConfig(String gid, String topic) {
        this.gid = gid;
        this.topic = topic;
    }

    public ConsumerConfig(String gid, String topic, String tag) {
        this.gid = gid;
        this.topic = topic;
        this.tag = tag;
    }

    public ConsumerConfig() {
    }
}
