/*
 * Sets up declarative transactions over a JDBC DataSource: a transaction manager, an interceptor
 * that opens transactions only for methods whose names match a fixed list of prefixes, and an
 * advisor that applies that interceptor to every method matched by a configurable AspectJ
 * expression. The properties, manager and interceptor beans each step aside when the application
 * defines its own.
 */
package com.mirezo.platform.db.config;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 事务管理配置
 * <p>
 * 提供事务管理、事务切面和事务拦截器配置
 * 使用 DataSourceTransactionManager 提供声明式事务支持
 * </p>
 */
@Slf4j
@Configuration
@EnableTransactionManagement
@EnableAspectJAutoProxy
public class TransactionConfig {

    /**
     * Bound from properties under tp.transaction, so tp.transaction.expression overrides the
     * default pointcut; skipped when another TransactionProperties bean exists.
     */
    @Bean
    @ConfigurationProperties(prefix = "tp.transaction")
    @ConditionalOnMissingBean(TransactionProperties.class)
    public TransactionProperties transactionProperties() {
        return new TransactionProperties();
    }

    /**
     * 事务管理器
     * 用于协调和管理事务
     */
    @Bean
    @ConditionalOnMissingBean(PlatformTransactionManager.class)
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
        transactionManager.setDataSource(dataSource);
        log.info("事务管理器配置完成");
        return transactionManager;
    }

    /**
     * 事务拦截器
     * 定义事务属性和回滚规则
     */
    @Bean
    @ConditionalOnMissingBean(name = "txAdvice")
    public TransactionInterceptor txAdvice(PlatformTransactionManager transactionManager) {
        // Methods that match the advisor's pointcut but no name pattern below get no transaction
        // attribute, so the interceptor calls them without starting a transaction; for example
        // saveOrder matches save* and runs in one, while getOrder does not.
        TransactionInterceptor interceptor = new TransactionInterceptor();
        interceptor.setTransactionManager(transactionManager);

        // 配置方法的事务规则
        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();

        // 写操作自动开启事务，发生异常回滚
        String[] transactionalMethods = {
            "create*", "check*", "register*", "update*", "delete*",
            "insert*", "add*", "modify*", "modity*", "save*",
            "cancel*", "change*", "notify*", "break*", "marking*",
            "execute*", "chng*", "lock*", "unlock*", "derate*",
            "calc*", "into*", "out*", "preempted*", "occupy*",
            "logout*", "reLogin*", "delayOcp*", "relSelection*",
            "relPreempted*", "exec*", "reconcile*", "prov*",
            "del*", "batch*"
        };

        // One attribute object is shared by every pattern: REQUIRED joins a transaction already
        // open on the thread or starts one, and the Throwable rollback rule makes checked
        // exceptions roll back too, not only runtime exceptions and errors.
        RuleBasedTransactionAttribute requiredAttr = new RuleBasedTransactionAttribute();
        requiredAttr.setPropagationBehaviorName("PROPAGATION_REQUIRED");  // 传播特性
        requiredAttr.getRollbackRules().add(new RollbackRuleAttribute(Throwable.class));  // 所有异常都回滚

        // 为每个方法模式注册相同的事务属性
        for (String method : transactionalMethods) {
            source.addTransactionalMethod(method, requiredAttr);
        }

        interceptor.setTransactionAttributeSource(source);
        return interceptor;
    }

    /**
     * 事务切面
     * 将事务拦截器应用到指定的包
     */
    @Bean
    public DefaultPointcutAdvisor transactionAdvisor(@Lazy TransactionInterceptor txAdvice, TransactionProperties properties) {
        // The expression string is read once when the advisor is built, so changing the properties
        // bean afterwards does not change which methods are advised.
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression(properties.getExpression());

        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        advisor.setPointcut(pointcut);
        // txAdvice arrives through @Lazy as a proxy that looks up the interceptor bean on first
        // use, so building this advisor does not create it early.
        advisor.setAdvice(txAdvice);
        // Lower order values run first, so this advisor wraps advice with higher order values.
        advisor.setOrder(1);  // 较高优先级

        return advisor;
    }

    public static class TransactionProperties {
        /**
         * Covers every method in both packages and their subpackages unless the property replaces
         * it.
         */
        private String expression = "execution(* com.example.newretail.atom..*(..)) || " +
                "execution(* com.example.newretail.busi..*(..))";

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }
    }
}
