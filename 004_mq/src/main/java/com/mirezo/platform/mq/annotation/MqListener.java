/*
 * Marks a class as a message listener, declaring its topic, consumer group, tag (default "*",
 * every tag), middleware type (default "kafka") and concurrency (default 1); the @Component
 * meta-annotation also makes each annotated class a Spring bean.
 */
package com.mirezo.platform.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface MqListener {
    /**
     * topic名称
     * @return
     */
    String topic() ;

    /**
     * tag
     * @return
     */
    String tag() default "*";

    /**
     * 消费组
     * @return
     */
    String consumerGroup() ;

    /**
     * 消息中间件类型
     * @return
     */
    String mqType() default "kafka";
    /**
     * 并发消费数量
     * @return
     */
    int concurrency() default 1;

}
