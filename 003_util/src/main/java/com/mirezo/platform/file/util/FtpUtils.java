/*
 * Wraps an Apache Commons Net FTPS client that connects over explicit TLS, and uses it to upload
 * streams or local files, build nested remote directories, list, download and delete remote files.
 * All methods share one client and the config that opened it: most public operations call
 * login(config) when the client is not connected, work relative to the server's current working
 * directory, then log out and disconnect. deleteFileBatch, backupDownloadFile, existFile,
 * makeDirectory and changeWorkingDirectory leave the session open, so later calls continue in the
 * same working directory. Directory creation depends on that current directory, as each step
 * changes into the segment it just made.
 */
package com.mirezo.platform.file.util;

import com.mirezo.platform.file.client.SSLSessionReuseFTPSClient;
import com.mirezo.platform.file.config.FtpConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ftp工具类
 */
public class FtpUtils {

	private static final Logger logger = LoggerFactory.getLogger(FtpUtils.class);

	/**
	 * Replaced by login whenever it is null or not connected, and used by every other method.
	 */
	private FTPSClient ftpClient;

	private static final String SEP_SLASH = "/";

	// 固定文件
	private static final String DOWN_FILE_NAME = "GJZJ_SALES_ALLPROVINCE_DAY_IMEI_RESULT";

	/**
	 * Kept from the first connection attempt so that reconnects inside the operations reuse the
	 * same host and credentials.
	 */
	private FtpConfig config;

	/**
	 * 通过配置连接ftp
	 */
	public FtpUtils() {
		// The connection is made during construction; a failed connection is only logged, so the
		// object is still created with an unconnected client.
		this.ftpClient = this.login(new FtpConfig());
	}

	/**
	 * ftp连接
	 * 
	 * @param ftpConfig
	 */
	public FtpUtils(FtpConfig ftpConfig) {
		// Same as the default constructor, except the caller supplies the config that later
		// reconnects reuse.
		this.ftpClient = this.login(ftpConfig);
	}

	/**
	 * 连接
	 * 
	 * @param ftpConfig
	 * @return
	 */
	private FTPSClient login(FtpConfig ftpConfig) {
		// 是否已经连接
		if (null == ftpClient || !ftpClient.isConnected()) {
			// The config is replaced only when a new connection is attempted; while the client is
			// connected, the argument is ignored.
			this.config = ftpConfig;
			// A new client is built on every reconnect, and the old one is dropped.
			this.ftpClient = new SSLSessionReuseFTPSClient();
			try {
				// 设置ssl方式
				ftpClient.setAuthValue("TLS");
				// 打印命令时隐藏登录信息
				ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
				// Socket timeout of 1000 * 60 = 60,000 ms.
				ftpClient.setDefaultTimeout(1000 * 60);
				logger.info(">>>>开始连接ftp服务器>>>>{}:{}", ftpConfig.getHostname(), ftpConfig.getPort());
				// 连接时间
				long startTime = System.currentTimeMillis();
				// 登录
				ftpClient.connect(ftpConfig.getHostname(), Integer.parseInt(ftpConfig.getPort()));
				// The boolean result is not used; success is judged from the reply code read on
				// the next line.
				ftpClient.login(ftpConfig.getUsername(), ftpConfig.getPassword());
				// Read right after login, before the commands below replace the last reply, so the
				// check further down tests the login reply.
				int reply = ftpClient.getReplyCode();
				ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);// 文件传输模式
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);// 上传下载均按二进制传输
				ftpClient.setRemoteVerificationEnabled(false);// 关闭远程地址校验
				// Protection buffer size 0 is sent before PROT P, so that data connections are
				// TLS-protected like the control connection.
				ftpClient.execPBSZ(0);
				ftpClient.execPROT("P");// 设置数据通道保护级别
				// Passive mode: the client opens each data connection to the server.
				ftpClient.enterLocalPassiveMode();
				// Data timeout of 1000 * 60 * 3 = 180,000 ms for transfers.
				ftpClient.setDataTimeout(1000 * 60 * 3);
				if (!FTPReply.isPositiveCompletion(reply)) {
					// FTP回复不是成功消息，关闭连接
					ftpClient.disconnect();
					logger.error(">>>>FTP服务器连接失败！>>>>");
					// Thrown only to reach the catch below, so callers never see it.
					throw new IOException("FTP服务器连接失败！");
				} else {
					logger.info(">>>>ftp服务器连接成功>>>>，耗时={}ms", System.currentTimeMillis() - startTime);
				}
			} catch (IOException e) {
				// The failure stops here and the client is returned anyway; a later command on it
				// then fails inside the caller's own try block.
				logger.error(">>>>FTP服务器连接失败！>>>>", e);
			}
		}
		return ftpClient;
	}
	
	/**
	 * 断开连接
	 */
	private void disconnectFtp() {
		// Requires ftpClient to be non-null; disconnect errors are logged, not thrown.
		if(ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.error("断开连接失败！", e);
			}
		}
	}

	/**
	 * 本地文件上传到ftp文件目录
	 */
	public boolean uploadFile(String pathName, String fileName, String originFileName) {
		// 是否未连接则连接
		if (!ftpClient.isConnected()) {
			// login assigns the new client to the field itself, so its return value is not needed.
			this.login(this.config);
		}
		boolean flag = false;
		InputStream inputStream = null;
		try {
			logger.info(">>>>>开始上传文件>>>>>>");
			File file = new File(originFileName);
			inputStream = new FileInputStream(file);
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			// createDirecroty returns true only when the path already existed and it changed into
			// it. When it had to build the path, it has already moved into it and returns false,
			// so this change is skipped.
			if (this.createDirecroty(pathName)) {
				ftpClient.changeWorkingDirectory(pathName);
			}
			// 1024 * 1024 * 32 = 33,554,432-byte transfer buffer.
			ftpClient.setBufferSize(1024 * 1024 * 32);
			// false means the server refused the store; the reply string goes into the logged
			// message.
			if (!ftpClient.storeFile(fileName, inputStream)) {
				throw new IOException("上传文件失败：" + ftpClient.getReplyString());
			}
			inputStream.close();
			ftpClient.logout();
			flag = true;
			logger.info(">>>>>上传文件成功>>>>>>");
		} catch (Exception e) {
			logger.error(">>>>>上传文件失败>>>>>> {}", e.getMessage(), e);
		} finally {
			// Runs on every path, so each call ends disconnected and the next call reconnects
			// through its isConnected check.
			if (this.ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
			// This second close is also reached after a successful close above, which makes it
			// harmless.
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		return flag;
	}

	/**
	 * 递归创建文件夹
	 * 
	 * @param remote FTP服务器文件目录
	 * @return 目录创建是否成功
	 * @throws IOException
	 */
	public boolean createDirecroty(String remote) throws IOException {
		boolean success = true;
		String directory = remote;
		// A trailing slash lets indexOf find the end of the last segment, e.g. "a/b" becomes
		// "a/b/".
		if (!remote.endsWith(SEP_SLASH)) {
			directory += SEP_SLASH;
		}
		// 如果远程目录不存在，则递归创建远程服务器目录
		if (!directory.equalsIgnoreCase(SEP_SLASH) && !changeWorkingDirectory(directory)) {
			// From here on the method reports false even when every segment is created.
			success = false;
			int start = 0;
			int end = 0;
			if (directory.startsWith(SEP_SLASH)) {
				start = 1;
				// An absolute path is built from the root, not from the current directory.
				changeWorkingDirectory(SEP_SLASH);
			} else {
				start = 0;
			}
			end = directory.indexOf(SEP_SLASH, start);
			// Counts failed makeDirectory calls for the whole path, not for each segment.
			int count = 0;
			while (true) {
				// Reads from remote rather than directory; the indices still fit because directory
				// differs only by an added trailing slash. Bytes in GBK encoding are carried as
				// ISO-8859-1 characters, so a control connection that uses ISO-8859-1 sends those
				// GBK bytes unchanged.
				String subDirectory = new String(remote.substring(start, end).getBytes("GBK"),
						StandardCharsets.ISO_8859_1);
				// Works relative to the current directory (the root for an absolute path) one segment
				// at a time, so each successful change moves one level deeper before the next segment. For "/a/b/":
				// start=1, end=2 gives "a"; then start=3, end=4 gives "b"; then indexOf returns
				// -1, which is not above start, and the loop ends.
				if (!changeWorkingDirectory(subDirectory)) {
					if (makeDirectory(subDirectory)) {
						changeWorkingDirectory(subDirectory);
					} else {
						logger.info("创建目录[{}]失败", subDirectory);
						// continue retries the same segment, since start and end stay the same.
						// The first three failures retry, and the fourth failure (count 4) throws.
						if (++count < 4) {
							continue;
						}
						throw new IOException("创建目录[" + subDirectory + "]失败");
					}
				}
				start = end + 1;
				end = directory.indexOf(SEP_SLASH, start);
				// indexOf returning -1 ends the loop after the last segment. A doubled slash also
				// ends it, because it gives end == start, e.g. start=2, end=2 in "a//b/".
				if (end <= start) {
					break;
				}
			}
		}
		return success;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public boolean existFile(String path) throws IOException {
		// 是否未连接则连接
		if (!ftpClient.isConnected()) {
			this.login(this.config);
		}
		boolean flag = false;
		// The result counts as existing when the listing for the path returns any entry. The
		// connection is left open.
		FTPFile[] ftpFileArr = ftpClient.listFiles(path);
		if (ftpFileArr.length > 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 创建目录
	 * 
	 * @param dir
	 * @return
	 */
	public boolean makeDirectory(String dir) {
		boolean flag = false;
		try {
			// Relative to the current working directory; an exception is logged and reported as
			// false.
			flag = ftpClient.makeDirectory(dir);
			if (flag) {
				logger.info("创建文件夹{} 成功！", dir);
			} else {
				logger.info("创建文件夹{} 失败！", dir);
			}
		} catch (Exception e) {
			logger.error("error {}", e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 改变目录路径
	 * @param directory
	 * @return
	 */
	public boolean changeWorkingDirectory(String directory) {
		boolean flag = false;
		try {
			// IOException is logged and reported as false, so callers only see the boolean.
			flag = ftpClient.changeWorkingDirectory(directory);
		} catch (IOException ioe) {
			logger.error("error {}", ioe.getMessage(), ioe);
		}
		return flag;
	}

	/**
	 * 下载文件
	 * 
	 * @param pathName  ftp文件存放路径
	 * @param fileName  文件的名称
	 * @param localPath 下载后的文件路径
	 * @return
	 */
	public boolean downloadFile(String pathName, String localPath, String fileName) {
		boolean flag = false;
		OutputStream os = null;
		// A null or blank name returns false before any connection is made.
		if (fileName == null || "".equals(fileName.trim())) {
			// 如果文件名为空，不处理
			return flag;
		}
		try {
			logger.info("开始下载文件");
			// 判断ftp是否连接状态，如果不是连接状态，则进行连接操作
			if (!ftpClient.isConnected()) {
				this.login(this.config);
			}
			// 变更工作目录
			this.enterDirectory(pathName);
			// 列出该目录下所有文件
			FTPFile[] fs = ftpClient.listFiles();
			// Lists the current directory after enterDirectory, which throws if pathName cannot be
			// entered.
			logger.info("列出文件{}个", fs.length);
			boolean found = false;
			for (FTPFile ff : fs) {
				// Only an exact name match is fetched. The method reports false when no file
				// matched or the transfer failed.
				if (ff.getName().equals(fileName)) {
					// Server-supplied names are checked before they become part of a local path.
					if (!isPlainFileName(ff.getName())) {
						logger.error("文件名称不合法，跳过：{}", ff.getName());
						continue;
					}
					File localFile = null;
					try {
						localFile = new File(localPath + "/" + ff.getName());
						// Creates the local file, or truncates it if it exists.
						os = new FileOutputStream(localFile);
						ftpClient.setBufferSize(1024 * 1024 * 32);
						if (!ftpClient.retrieveFile(ff.getName(), os)) {
							throw new IOException("下载文件失败：" + ftpClient.getReplyString());
						}
						os.close();
						found = true;
					} catch (IOException e) {
						logger.error("下载文件出错 + {}", e.getMessage(), e);
						// Rethrown so that the outer catch returns false; finally still
						// disconnects and closes os.
						throw e;
					}

				}
			}
			// Also reached when the only matching name failed isPlainFileName.
			if (!found) {
				throw new IOException("文件不存在：" + fileName);
			}
			ftpClient.logout();
			flag = true;
			logger.info("下载文件成功");
		} catch (Exception e) {
			logger.error("下载文件失败error {}", e.getMessage(), e);
		} finally {
			// Always disconnects, whether the download succeeded or failed.
			this.disconnectFtp();
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		return flag;
	}
	
	/**
	 * 下载文件
	 * 
	 * @param pathName  ftp文件存放路径
	 * @param localPath 下载后的文件路径
	 * @return
	 */
	public boolean downloadFile(String pathName, String localPath) {
		boolean flag = false;
		OutputStream os = null;
		try {
			logger.info("开始下载文件");
			// 判断ftp是否连接状态，如果不是连接状态，则进行连接操作
			if (!ftpClient.isConnected()) {
				this.login(this.config);
			}
			// 变更工作目录
			this.enterDirectory(pathName);
			// 列出该目录下所有文件
			FTPFile[] fs = ftpClient.listFiles();
			// Every listed entry is fetched into localPath under its own name.
			for (FTPFile ff : fs) {
				// 判断ftp是否连接状态，如果不是连接状态，则进行连接操作
				if (!ftpClient.isConnected()) {
					this.login(this.config);
				}
				if (!isPlainFileName(ff.getName())) {
					logger.error("文件名称不合法，跳过：{}", ff.getName());
					continue;
				}
				File localFile = null;
				try {
					localFile = new File(localPath + "/" + ff.getName());
					os = new FileOutputStream(localFile);
					ftpClient.setBufferSize(1024 * 1024 * 32);
					ftpClient.retrieveFile(ff.getName(), os);
					os.close();
				} catch (IOException e) {
					logger.error("下载文件出错 + {}", e.getMessage(), e);
					// A failure for one file is logged and the loop continues with the next entry.
					Util.closeQuietly(os);
				}
			}
			// Logs out once after the loop, then finally disconnects.
			ftpClient.logout();
			flag = true;
			logger.info("下载文件成功");
		} catch (Exception e) {
			logger.error("下载文件失败error {}", e.getMessage(), e);
		} finally {
			// 退出并关闭连接
			this.disconnectFtp();
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		return flag;
	}

	/**
	 * 列出指定目录下的所有文件
	 * 
	 * @param pathName
	 * @return
	 */
	public FTPFile[] getFtpFile(String pathName) {
		OutputStream os = null;
		// Stays null when connecting, entering the directory or listing fails.
		FTPFile[] fs = null;
		try {
			logger.info("开始获取文件");
			// 判断ftp是否连接状态，如果不是连接状态，则进行连接操作
			if (!ftpClient.isConnected()) {
				this.login(this.config);
			}
			// 变更工作目录
			this.enterDirectory(pathName);
			// 列出该目录下所有文件
			fs = ftpClient.listFiles();
			logger.info("获取文件成功");
		} catch (Exception e) {
			logger.error("获取文件失败error {}", e.getMessage(), e);
		} finally {
			// 退出并关闭连接
			this.disconnectFtp();
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		// The returned entries are plain data and stay readable after the disconnect in finally.
		return fs;
	}

	/**
	 * 删除指定ftp文件
	 * 
	 * @param pathName
	 * @param fileName
	 * @return
	 */
	public boolean deleteFile(String pathName, String fileName) {
		boolean flag = false;
		try {
			logger.info("开始删除文件");
			// Throws when the directory cannot be entered or DELE gets a non-success reply; both
			// cases return false.
			this.deleteInDirectory(pathName, fileName);
			ftpClient.logout();
			flag = true;
			logger.info("删除文件成功");
		} catch (Exception e) {
			logger.error("删除文件失败error：{}", e.getMessage(), e);
		} finally {
			// Disconnects even after a failure, so each deleteFile call pays for a full reconnect.
			this.disconnectFtp();
		}
		return flag;
	}
	
	/**
	 * 删除指定ftp文件
	 * 
	 * @param pathName
	 * @param fileName
	 * @return
	 */
	public boolean deleteFileBatch(String pathName, String fileName) {
		boolean flag = false;
		try {
			logger.info("开始删除文件");
			// No logout or disconnect, so repeated calls share one open session; the caller closes
			// it with closeFtp.
			this.deleteInDirectory(pathName, fileName);
			flag = true;
			logger.info("删除文件成功");
		} catch (Exception e) {
			logger.error("删除文件失败error：{}", e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * 输入流上传ftp
	 * 
	 * @param pathName
	 * @param fileName
	 * @param inputStream
	 * @return
	 */
	public boolean uploadFile(String pathName, String fileName, InputStream inputStream) {
		// 是否未连接则连接
		if (!ftpClient.isConnected()) {
			// The reconnect works like the file-based upload; the differences are below.
			this.login(this.config);
		}
		boolean flag = false;
		try {
			// 设置文件类型
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			// 不存在则创建目录
			if (this.createDirecroty(pathName)) {
				// 改变工作目录
				ftpClient.changeWorkingDirectory(pathName);
			}
			// 设置缓冲区大小
			ftpClient.setBufferSize(1024 * 1024 * 32);
			// ftp上传文件
			if (!ftpClient.storeFile(fileName, inputStream)) {
				// The reply string from the refused store becomes part of the logged message.
				throw new IOException("上传文件失败：" + ftpClient.getReplyString());
			}
			// The caller's stream is closed by this method in every case, through this line or the
			// finally block.
			inputStream.close();
			ftpClient.logout();
			flag = true;
			logger.info(">>>>>上传文件成功>>>>>>{}{}{}", pathName, SEP_SLASH, fileName);
		} catch (Exception e) {
			logger.error(">>>>>上传文件失败>>>>>>error {}", e.getMessage(), e);
		} finally {
			// Disconnects on every outcome, so the next operation reconnects.
			if (this.ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
			// Also reached after a failed store, so the caller must not reuse the stream.
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		return flag;
	}

	/**
	 * 下载ftp文件
	 * 
	 * @param pathName
	 * @param localPath
	 * @return
	 */
	public boolean backupDownloadFile(String pathName, String localPath) {
		boolean flag = false;
		OutputStream os = null;
		try {
			// 判断ftp是否连接状态，如果不是连接状态，则进行连接操作
			if (!this.ftpClient.isConnected()) {
				// Connects only when needed; the method never logs out or disconnects.
				this.login(this.config);
			}
			logger.info("开始下载文件");
			// Uses a 1,048,576-byte buffer, smaller than the 32 MiB used elsewhere.
			ftpClient.setBufferSize(1024 * 1024);
			// 变更工作目录
			this.enterDirectory(pathName);
			// 列出该目录下所有文件
			FTPFile[] fs = ftpClient.listFiles();
			logger.info("本次下载文件数量：{}", fs.length);
			boolean lastDownloadFailed = false;
			for (FTPFile ff : fs) {
				// 上次下载失败则重新连接
				if (lastDownloadFailed) {
					this.login(this.config);
				}
				logger.info("文件名称：{}，文件路径：{}", ff.getName(), pathName);
				// For paths containing "xls_putin", only names containing DOWN_FILE_NAME are
				// downloaded; other paths take every valid entry.
				if (pathName.contains("xls_putin")) {
					// 判断是否时固定表
					if (!ff.getName().contains(DOWN_FILE_NAME)) {
						continue;
					}
				}
				if (!isPlainFileName(ff.getName())) {
					logger.error("文件名称不合法，跳过：{}", ff.getName());
					continue;
				}
				File localFile = null;
				try {
					localFile = new File(localPath + "/" + ff.getName());
					logger.info("localFile：{}", localFile);
					os = new FileOutputStream(localFile);
					// 下载
					ftpClient.retrieveFile(ff.getName(), os);
					os.close();
					lastDownloadFailed = false;
				} catch (IOException e) {
					logger.error("下载文件出错 + {}", e.getMessage(), e);
					// 标记
					lastDownloadFailed = true;
					// The first failed file stops the whole loop, and the outer catch returns
					// false.
					throw new Exception("下载文件出错");
				}
			}
			flag = true;
			logger.info("下载文件成功");
		} catch (Exception e) {
			logger.error("下载文件失败error {}", e.getMessage(), e);
		} finally {
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("error {}", e.getMessage(), e);
				}
			}
		}
		return flag;
	}

	/**
	 * 进入已存在的目录，目录不存在时抛出异常
	 * 
	 * @param pathName
	 * @throws IOException
	 */
	private void enterDirectory(String pathName) throws IOException {
		// Turns a false result into an exception so callers can stop before listing or deleting in
		// the wrong directory.
		if (!ftpClient.changeWorkingDirectory(pathName)) {
			throw new IOException("目录不存在：" + pathName);
		}
	}

	/**
	 * 未连接则连接，进入目录并删除其中的文件，失败时抛出异常
	 * 
	 * @param pathName
	 * @param fileName
	 * @throws IOException
	 */
	private void deleteInDirectory(String pathName, String fileName) throws IOException {
		if (!ftpClient.isConnected()) {
			this.login(this.config);
		}
		this.enterDirectory(pathName);
		// dele returns the numeric reply code, which is checked directly here.
		if (!FTPReply.isPositiveCompletion(ftpClient.dele(fileName))) {
			throw new IOException("删除文件失败：" + ftpClient.getReplyString());
		}
	}

	/**
	 * 判断是否为不含目录的单一文件名
	 * 
	 * @param name
	 * @return
	 */
	private static boolean isPlainFileName(String name) {
		// Example: "a.txt" passes, while "..", "x/y" and "x\y" fail. The check against new
		// File(name).getName() also rejects any name that the local platform would read as a path.
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
	}

	/**
	 * 关闭FTP
	 */
	public void closeFtp() {
		try {
			// logout can throw when the link is already gone; disconnectFtp still runs in finally.
			if (null != ftpClient) {
				ftpClient.logout();
			}
		} catch (IOException e) {
			logger.error("ftp关闭失败:{}", e.getMessage(), e);
		} finally {
			// Also runs when ftpClient is null, so disconnectFtp would then fail on the null
			// client.
			this.disconnectFtp();
		}
	}
}
