/*
 * Wraps calls to DAO and Mapper methods: when the target resolves to a type whose name starts with
 * the configured prefix and an argument is a Page, that Page is placed in PageContext for the
 * length of the call and removed afterwards. Each failed check along the way (no target, no
 * resolvable type, another package, no Page argument) just runs the call unchanged.
 */
package com.mirezo.platform.db.aop;

import com.mirezo.platform.db.model.Page;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DAO 分页切面
 * <p>
 * 拦截 DAO 方法，检测Page参数时自动设置分页上下文
 * 只处理配置的包路径下的 DAO
 * </p>
 */
@Slf4j
@Aspect
@Component
public class DaoPageAspect {

    /**
     * Compared with startsWith against the resolved type's full name, so it is a plain prefix in
     * which dots match only literal dots.
     */
    @Value("${tp.dao.page-aspect.dao-package-pattern:com.example.newretail.dao}")
    private String packagePattern;

    /**
     * 切入点：所有 DAO/Mapper 类的方法
     */
    @Around("execution(* *..*Dao.*(..)) || execution(* *..*Mapper.*(..)) || execution(* *..*DAO.*(..))")
    public Object aroundDaoMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        // 获取目标对象
        Object target = joinPoint.getTarget();
        if (target == null) {
            return joinPoint.proceed();
        }

        // 获取目标类的接口（DAO 类通常实现接口）
        Class<?> targetClass = getTargetInterface(target);
        if (targetClass == null) {
            return joinPoint.proceed();
        }

        // 检查是否属于指定包路径
        String className = targetClass.getName();
        if (!className.startsWith(packagePattern)) {
            return joinPoint.proceed();
        }

        // 获取方法参数
        Object[] args = joinPoint.getArgs();
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Class<?>[] parameterTypes = signature.getParameterTypes();

        // 查找 Page 类型参数
        Page<?> toolkitPage = findToolkitPage(args, parameterTypes);

        // 如果没有找到 Page 参数，直接执行原方法
        if (toolkitPage == null) {
            return joinPoint.proceed();
        }

        // 设置分页上下文
        PageContext.setPage(toolkitPage);
        // The finally block removes the page even when the DAO method throws, so a pooled thread
        // does not carry it into a later call.
        try {
            return joinPoint.proceed();
        } finally {
            // 清理分页上下文
            PageContext.clear();
        }
    }

    /**
     * 查找 Page 类型参数
     */
    private Page<?> findToolkitPage(Object[] args, Class<?>[] parameterTypes) {
        // Returns the first argument that is a Page instance; null arguments fail instanceof and
        // are skipped, and with two Page arguments the first one wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Page) {
                return (Page<?>) args[i];
            }
        }
        return null;
    }

    /**
     * 获取目标对象实现的接口类
     */
    private Class<?> getTargetInterface(Object target) {
        Class<?> targetClass = target.getClass();

        // 如果是代理对象
        Class<?> ultimateTargetClass = AopProxyUtils.ultimateTargetClass(target);
        // A differing ultimate class means the target is a proxy; its first declared interface is
        // used, or the class itself when it implements none.
        if (ultimateTargetClass != null && !ultimateTargetClass.equals(targetClass)) {
            // 被代理类本身是接口时直接返回
            if (ultimateTargetClass.isInterface()) {
                return ultimateTargetClass;
            }
            // 获取被代理类实现的接口
            Class<?>[] interfaces = ultimateTargetClass.getInterfaces();
            if (interfaces.length > 0) {
                return interfaces[0];
            }
            return ultimateTargetClass;
        }

        // 直接获取目标类的接口
        Class<?>[] interfaces = targetClass.getInterfaces();
        if (interfaces.length > 0) {
            // 过滤掉 Spring 相关接口，取第一个业务接口
            for (Class<?> intf : interfaces) {
                String interfaceName = intf.getName();
                // Skips framework and JDK interfaces, so a class implementing java.io.Serializable
                // and com.x.UserDao resolves to com.x.UserDao; if every interface is filtered out,
                // the first one is returned.
                if (!interfaceName.startsWith("org.springframework.") &&
                    !interfaceName.startsWith("java.")) {
                    return intf;
                }
            }
            return interfaces[0];
        }

        return targetClass;
    }
}
