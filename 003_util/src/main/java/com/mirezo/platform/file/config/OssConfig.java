/*
 * Connection settings for one OSS bucket: endpoint, key pair, bucket name and the public URL
 * prefix of stored files.
 */
package com.mirezo.platform.file.config;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * OSS连接配置
 */
@Data
@AllArgsConstructor
public class OssConfig {

	private String endpoint;

	private String accessKeyId;

	private String accessKeySecret;

	private String bucketName;

	/**
	 * 文件访问地址前缀
	 */
	private String accessUrl;
}
