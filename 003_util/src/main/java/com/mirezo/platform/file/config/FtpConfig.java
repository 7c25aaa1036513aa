/*
 * Login settings for an FTP server, handed to FtpUtils; the port is held as text, so callers
 * convert it, as the tests do with String.valueOf.
 */
package com.mirezo.platform.file.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * FTP连接配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FtpConfig {

	/**
	 * 主机
	 */
	private String hostname;

	/**
	 * 端口
	 */
	private String port;

	private String username;

	private String password;
}
