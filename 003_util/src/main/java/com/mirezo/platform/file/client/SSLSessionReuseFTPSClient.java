/*
 * FTPS client in explicit mode that, before each TLS data socket is prepared, stores the control
 * connection's TLS session in the JSSE session cache under the data socket's host:port, so that
 * the data handshake can resume that session. The cache is reached through reflection. When the
 * JDK refuses that access, the failure is logged at debug level and the data connection does a
 * full handshake.
 */
package com.mirezo.platform.file.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Locale;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据连接复用控制连接 TLS 会话的 FTPS 客户端
 * <p>
 * 要求数据连接复用会话的服务器（如 vsftpd 的 require_ssl_reuse）需要此客户端：打开数据连接前，
 * 把控制连接的会话以数据连接的 host:port 放入 JSSE 的会话缓存。JDK 未开放该缓存
 * （--add-opens java.base/sun.security.ssl）时不复用，数据连接照常握手。
 * </p>
 */
public class SSLSessionReuseFTPSClient extends FTPSClient {

	private static final Logger logger = LoggerFactory.getLogger(SSLSessionReuseFTPSClient.class);

	public SSLSessionReuseFTPSClient() {
		// false selects explicit TLS, negotiated on a plain connection, rather than implicit TLS.
		super(false);
	}

	@Override
	protected void _prepareDataSocket_(Socket socket) throws IOException {
		// Only a TLS data socket on a TLS control connection has a session to share.
		if (!(socket instanceof SSLSocket) || !(_socket_ instanceof SSLSocket)) {
			return;
		}
		SSLSession session = ((SSLSocket) _socket_).getSession();
		// An invalidated session can't be resumed, so it isn't cached.
		if (!session.isValid()) {
			return;
		}
		SSLSessionContext context = session.getSessionContext();
		try {
			Field cacheField = context.getClass().getDeclaredField("sessionHostPortCache");
			cacheField.setAccessible(true);
			Object cache = cacheField.get(context);
			Method put = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
			put.setAccessible(true);
			// The session is stored under both the host name and the IP address, lower-cased, so
			// that a lookup matches either form of the key.
			String key = (socket.getInetAddress().getHostName() + ":" + socket.getPort()).toLowerCase(Locale.ROOT);
			put.invoke(cache, key, session);
			key = (socket.getInetAddress().getHostAddress() + ":" + socket.getPort()).toLowerCase(Locale.ROOT);
			put.invoke(cache, key, session);
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.debug("TLS会话复用不可用，数据连接重新握手：{}", e.toString());
		}
	}
}
