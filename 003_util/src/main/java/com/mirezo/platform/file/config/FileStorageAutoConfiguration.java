/*
 * Spring configuration that binds tp.file.minio.* into MinioProperties and registers OssFileUtils
 * and MinioFileUtils as beans through @Import. When MinIO is switched on, it also builds the
 * MinioClient bean from those properties.
 */
package com.mirezo.platform.file.config;

import com.mirezo.platform.file.properties.MinioProperties;
import com.mirezo.platform.file.util.MinioFileUtils;
import com.mirezo.platform.file.util.OssFileUtils;

import io.minio.MinioClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 文件存储自动配置
 * <p>
 * 导入 OssFileUtils（tp.oss.enable）和 MinioFileUtils（tp.file.minio.enable），
 * 并为 MinioFileUtils 创建 MinioClient
 * </p>
 */
@Configuration
@EnableConfigurationProperties(MinioProperties.class)
@Import({OssFileUtils.class, MinioFileUtils.class})
public class FileStorageAutoConfiguration {

    // Created only when tp.file.minio.enable is exactly true and no other MinioClient bean exists,
    // so an application can supply its own client.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "tp.file.minio", name = "enable", havingValue = "true")
    public MinioClient minioClient(MinioProperties properties) {
        String protocol = Boolean.TRUE.equals(properties.getSecure()) ? "https://" : "http://";
        return MinioClient.builder()
                .endpoint(protocol + properties.getEndpoint())
                .credentials(properties.getAccessKey(), properties.getSecretKey())
                .build();
    }
}
