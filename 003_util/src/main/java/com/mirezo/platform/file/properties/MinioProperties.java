/*
 * Binds the tp.file.minio.* settings; FileStorageAutoConfiguration reads endpoint, the key pair
 * and secure from here to build the MinioClient.
 */
package com.mirezo.platform.file.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MinIO配置：tp.file.minio.*
 */
@Data
@ConfigurationProperties(prefix = "tp.file.minio")
public class MinioProperties {

    /**
     * The client bean is created by a condition on the same property key, so this field mirrors
     * that flag for code that reads it.
     */
    private boolean enable = false;

    /**
     * 服务地址，host:port，不带协议
     */
    private String endpoint;

    private String accessKey;

    private String secretKey;

    /**
     * 是否使用 https
     */
    private Boolean secure = false;

    private String bucketName;

    /**
     * 访问域名，配置后访问地址为 domain/bucket/key
     */
    private String domain;

    /**
     * 未指定路径时的存储路径前缀
     */
    private String defaultPathPrefix = "";
}
