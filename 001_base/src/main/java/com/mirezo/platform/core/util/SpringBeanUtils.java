/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * so static code can look beans up by name or by type; a lookup made before that throws
 * IllegalStateException.
 */
package com.mirezo.platform.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @Description: 持有 Spring 上下文，供静态代码按名称获取 Bean
 */
public class SpringBeanUtils implements ApplicationContextAware {

    /**
     * Static, so the last context handed to any instance is the one all callers share.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringBeanUtils.applicationContext = context;
    }

    /**
     * 按名称获取 Bean
     */
    public static Object getBean(String name) {
        return context().getBean(name);
    }

    /**
     * 按类型获取 Bean
     */
    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    /**
     * Fails fast with a clear message instead of a NullPointerException when the context is not
     * yet set.
     */
    private static ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("Spring上下文未初始化");
        }
        return applicationContext;
    }
}
