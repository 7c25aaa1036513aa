/*
 * Wraps the Aliyun OSS client to upload, copy, list, download, delete and zip objects, and to run
 * a three-step multipart upload. Spring registers the bean method, which fills a static config
 * from tp.oss properties; every static helper falls back to that config when its own ossConfig
 * argument is null, and throws when both are null. Each helper builds a new client through
 * getOssclient and shuts it down before returning. Most failures are logged and rethrown as
 * RuntimeException, but uploadContentToPath returns 0 for OSS and client errors. A multipart
 * upload calls getMulitipartUploadId, then mulitipartUpload once per part, then
 * completeMultipartUpload with the collected PartETags.
 */
package com.mirezo.platform.file.util;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.mirezo.platform.core.bo.FileBO;
import com.mirezo.platform.file.config.OssConfig;
import com.mirezo.platform.file.model.OssObjectRsp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring processes this class only when tp.oss.enable is exactly "true"; otherwise init never
 * runs, the static config stays null, and helpers given a null config throw.
 */
@Configuration
@ConditionalOnProperty(prefix = "tp.oss", name = "enable", havingValue = "true")
public class OssFileUtils {
	private static final Logger log = LoggerFactory.getLogger(OssFileUtils.class);
	/**
	 * Each property defaults to an empty string when absent, so the blank checks in init, not
	 * Spring, decide whether a config is built.
	 */
	@Value("${tp.oss.endpoint:}")
	private String endpoint;
	@Value("${tp.oss.accesskey:}")
	private String accessKeyId;
	@Value("${tp.oss.secret:}")
	private String accessKeySecret;
	/**
	 * bucketName is not among the checks in init, so a config can be built with an empty bucket
	 * name.
	 */
	@Value("${tp.oss.bucketname:}")
	private String bucketName;
	@Value("${tp.oss.access.url:}")
	private String accessUrl;

	/**
	 * Static so the static helpers can reach what the Spring bean method set up; only init writes
	 * it.
	 */
	private static OssConfig ossConfig;

	/**
	 * 根据tp.oss配置项初始化并注册oss配置
	 * @return oss配置，配置不完整时为null
	 */
	@Bean
	public OssConfig tpOssConfig() {
		// init runs first so the static field is filled during context startup, before any helper
		// reads it.
		init();
		return ossConfig;
	}

	/**
	 * When any of the four checked values is blank, the field keeps its earlier value (null at
	 * start), so a second call never clears an existing config.
	 */
	public void init() {
		if(StringUtils.isNotBlank(endpoint) && StringUtils.isNotBlank(accessKeyId) && StringUtils.isNotBlank(accessKeySecret) && StringUtils.isNotBlank(accessUrl)){
			ossConfig = new OssConfig(endpoint, accessKeyId, accessKeySecret, bucketName, accessUrl);
		}
	}
	/**
	 * @get oss的配置类
	 */
	public static OssConfig getOssConfig(){
		// Null until init has built a config.
		return ossConfig;
	}
	/**
	 * @方法说明 通过网络地址上传文件
	 * @参数 url 网络文件地址
	 * @参数 filePath 存放至oss文件夹路径key
	 * @参数 ossConfig oss配置参数，如果为空,默认取配置文件中的参数
	 * 失败信息抛异常
	 */
	public static void uploadByUrl(String url, String filePath, OssConfig ossConfig) {
		// A null argument falls back to the shared config, and the call fails before any client
		// exists if that is null as well; the other helpers repeat this step.
		if(null == ossConfig){
			ossConfig = OssFileUtils.ossConfig;
		}
		if(null == ossConfig){
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		// A new client per call, shut down in finally, so no client is shared between calls.
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		InputStream inputStream = null;
		try {
			// The remote stream goes straight into putObject without touching local disk; filePath
			// is used as the key as given, with no leading-slash trimming.
			inputStream = new URL(url).openStream();
			ossClient.putObject(ossConfig.getBucketName(), filePath, inputStream);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错：", e);
			throw new RuntimeException("连接远程oss服务器出错："+e.getMessage());
		} catch (ClientException e) {
			log.error("连接oss客户端出错：", e);
			throw new RuntimeException("连接oss客户端出错："+e.getMessage());
		} catch (FileNotFoundException e) {
			log.error("文件不存在");
			throw new RuntimeException("文件不存在");
		} catch (Exception e) {
			log.error("上传网络流失败：" + e);
			throw new RuntimeException("上传网络流失败："+e.getMessage());
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * 拷贝文件
	 * @param sourceBucketName
	 * @param targetBucketName
	 * @param sourceFileName
	 * @param targetFileName
	 */
	public static void copyFile(String sourceBucketName,String targetBucketName,String sourceFileName,String targetFileName, OssConfig ossConfig){
		if (StringUtils.isBlank(sourceFileName) || StringUtils.isBlank(targetFileName)) {
			log.error("文件路径为空");
			throw new RuntimeException("文件路径为空");
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		// Blank bucket names default to the config's bucket, so copyFile(null, null, "a/x.txt",
		// "b/x.txt", null) copies within that bucket.
		if(StringUtils.isBlank(sourceBucketName)){
			sourceBucketName = ossConfig.getBucketName();
		}
		if(StringUtils.isBlank(targetBucketName)){
			targetBucketName = ossConfig.getBucketName();
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		try {
			// copyObject takes source bucket, source key, target bucket, target key, an order that
			// differs from this method's parameters.
			ossClient.copyObject( sourceBucketName,  sourceFileName,targetBucketName, targetFileName);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错：", e);
			throw new RuntimeException("连接远程oss服务器出错："+e.getMessage());
		} catch (ClientException e) {
			log.error("连接oss客户端出错：", e);
			throw new RuntimeException("连接oss客户端出错："+e.getMessage());
		} catch (Exception e) {
			log.error("拷贝oss文件失败：" + e);
			throw new RuntimeException("拷贝oss文件失败："+e.getMessage());
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}
	}
	/**
	 * 分页查看bucket中的文件
	 *  与listFiles区别为支持分页
	 * @param nextMarker 从哪个分页索引开始查询，第一次从空开始
	 * @param maxKeys 每页最大数量
	 * @return OssObjectRsp（oss对象信息列表，下次查询的分页索引信息，是否还有下一页查询信息）
	 * @param ossConfig oss配置参数
	 */
	public static OssObjectRsp listFilesByPage(String nextMarker, int maxKeys, String filePath , OssConfig ossConfig){
		// Accepts 0 through 1000 inclusive; a value of 0 passes this check.
		if (0 > maxKeys || 1000 < maxKeys) {
			throw new RuntimeException("maxKeys不能小于0且不能大于1000");
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		OssObjectRsp rsp = new OssObjectRsp();

		// A null marker starts from the first key; for later pages callers pass back the
		// nextMarker from the previous response.
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(ossConfig.getBucketName()).withMarker(nextMarker).withMaxKeys(maxKeys);

		// filePath is a raw prefix with no "/" appended and no delimiter, so "a/b" also matches
		// "a/bc.txt" and every nested key.
		listObjectsRequest.setPrefix(filePath);
		// 列出文件。
		ObjectListing objectListing;
		try {
			objectListing = ossClient.listObjects(listObjectsRequest);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错：", e);
			throw new RuntimeException("连接远程oss服务器出错："+e.getMessage());
		} catch (ClientException e) {
			log.error("连接oss客户端出错：", e);
			throw new RuntimeException("连接oss客户端出错："+e.getMessage());
		} catch (Exception e){
			log.error("列举oss文件失败：" + e);
			throw new RuntimeException("列举oss文件失败："+e.getMessage());
		} finally {
			// The listing is already received at this point, so the client is shut down before its
			// fields are read.
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}

		// rsp carries this page's summaries, the marker for the next call and whether more pages
		// remain.
		List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
		nextMarker = objectListing.getNextMarker();
		boolean isTruncated = objectListing.isTruncated();//是否有下一页查询
		rsp.setTruncated(isTruncated);
		rsp.setOssObjectSummaries(sums);
		rsp.setNextMarker(nextMarker);
		return rsp;
	}


	/**
	 * 查看bucket中的文件
	 * @param readSubFile 是否读取子文件
	 * @param filePath     文件上传路径，该路径参考的是当前存储空间下
	 * @return List<OSSObjectSummary>(如果是和路径层次名称相同的文件，会无法遍历)
	 */
	public static List<OSSObjectSummary> listFiles(String filePath, Boolean readSubFile, OssConfig ossConfig) {
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		List<OSSObjectSummary> sums = new ArrayList<>();
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		try {
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest(ossConfig.getBucketName());
			// 列出文件
			if (!readSubFile) {
				// With "/" as delimiter only keys directly under the prefix come back as
				// summaries; deeper keys are grouped into common prefixes, which this method does
				// not return. A null readSubFile throws when unboxed above.
				listObjectsRequest.setDelimiter("/");
			}
			// A "/" is always appended, so the prefix only matches keys below a folder and never
			// an object whose key equals filePath. A null filePath throws here.
			if (!filePath.endsWith("/")) {
				filePath = filePath + "/";
			}
			listObjectsRequest.setPrefix(filePath);
			ObjectListing objectListing = ossClient.listObjects(listObjectsRequest);
			// Each page (100 keys by default) is followed by the next from its marker until the
			// listing is no longer truncated. An OSS failure is logged and thrown.
			sums = objectListing.getObjectSummaries();
			while (objectListing.isTruncated()) {
				listObjectsRequest.setMarker(objectListing.getNextMarker());
				objectListing = ossClient.listObjects(listObjectsRequest);
				// Later pages are appended to the list returned by the first listing.
				sums.addAll(objectListing.getObjectSummaries());
			}
		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
			throw new RuntimeException("连接远程oss服务器出错："+oe.getMessage());
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.");
			throw new RuntimeException("连接oss客户端出错："+ce.getMessage());
		} catch (Exception e){
			// A null filePath or readSubFile also ends up here; only the message is logged before
			// rethrowing.
			log.error(e.getMessage());
			throw new RuntimeException("列举oss文件失败："+e.getMessage());
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}
		return sums;
	}

	/**
	 * 上传文件
	 * @param file
	 */
	public static void uploadFileToPath(File file, String uploadPath, OssConfig ossConfig) {
		// Only one leading "/" is removed, so "//a/" becomes "/a/"; a null uploadPath throws here.
		if (uploadPath.startsWith("/")) {
			uploadPath = uploadPath.substring(1, uploadPath.length());
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		// The key is uploadPath followed directly by the file name, so a folder path needs a
		// trailing "/": "docs/" with "r.pdf" gives "docs/r.pdf", while "docs" gives "docsr.pdf".
		uploadFilePubMethod(file, uploadPath, ossConfig);

	}


	/**
	 * 上传文件
	 * @param content
	 * @return 上传结果
	 */
	public static Integer uploadContentToPath(String content, String uploadPath, OssConfig ossConfig) {
		if (uploadPath.startsWith("/")) {
			uploadPath = uploadPath.substring(1, uploadPath.length());
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);

		try {
			// getBytes uses the platform default charset.
			InputStream inputStream = new ByteArrayInputStream(content.getBytes());
			// 创建PutObjectRequest对象。
			PutObjectRequest putObjectRequest = new PutObjectRequest(ossConfig.getBucketName(), uploadPath, inputStream);
			// 创建PutObject请求。
			// 设置该属性可以返回response。如果不设置，则返回的response为空。
			putObjectRequest.setProcess("true");
			PutObjectResult result = ossClient.putObject(putObjectRequest);

			// 如果上传成功，则返回200。
			return result.getResponse().getStatusCode();

		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
			log.error("Error Message:" + oe.getErrorMessage());
			log.error("Error Code:" + oe.getErrorCode());
			log.error("Request ID:" + oe.getRequestId());
			log.error("Host ID:" + oe.getHostId());
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.");
			log.error("Error Message:" + ce.getMessage());
		} finally {
			if (ossClient != null) {
				ossClient.shutdown();
			}
		}
		// Reached only after an OSS or client error, which is logged and not thrown; any other
		// runtime exception still propagates to the caller.
		return 0;
	}

	/**
	 * 下载文件
	 * @param filePath 要下载的文件的路径
	 * @return 下载的文件，失败抛异常
	 * reName 是否重新命名
	 *
	 */
	public static File downloadFileFromPath(String filePath, OssConfig ossConfig, boolean reName) {
		if (filePath.startsWith("/")) {
			filePath = filePath.substring(1, filePath.length());
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		// The key has been trimmed and the config resolved, so the shared method only downloads.
		return downloadFilePubMethod(filePath, ossConfig, reName);
	}


	//------------------------------ 静态私有公共
	/**
	 * oss上传公共方法
	 * @param file
	 * @param uploadPath
	 */
	private static void uploadFilePubMethod(File file, String uploadPath, OssConfig ossConfig) {
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		// getName is just the last path segment, so local directories never appear in the key.
		String fileName = file.getName();

		try {
			PutObjectRequest putObjectRequest = new PutObjectRequest(ossConfig.getBucketName(), uploadPath + fileName, file);
			ossClient.putObject(putObjectRequest);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw new RuntimeException(e.getMessage());
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			log.error("上传文件异常：" + e.getMessage());
			throw new RuntimeException(e.getMessage());
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}
	}

	/**
	 * oss下载公共方法
	 * @param filePath
	 * @param ossConfig
	 * @return
	 */
	private static File downloadFilePubMethod(String filePath, OssConfig ossConfig, boolean reName){
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		// Files land in the JVM temp directory and are not deleted here; the caller owns cleanup.
		String dir = System.getProperty("java.io.tmpdir");
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		// Without reName the local name is the key's last segment, e.g. "a/b/c.txt" gives "c.txt",
		// so two keys ending in the same segment map to the same local path.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		if (reName) {
			// With reName the name becomes a random UUID plus the key's extension, so "a/c.txt"
			// becomes "<uuid>.txt" and "a.b/c" becomes "<uuid>".
			fileName = UUID.randomUUID() + getKeyExtension(filePath);
		}
		dir = dir + File.separator + fileName;
		dirFile = new File(dir);
		try {
			// This getObject overload writes the object content to the given file.
			ossClient.getObject(new GetObjectRequest(ossConfig.getBucketName(), filePath), dirFile);
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName："+ossConfig.getBucketName() + ";osskey："+ filePath + ";下载的文件路径:"+filePath, e);
			// OSS and client exceptions are unchecked, so they are rethrown unchanged; checked
			// exceptions and errors are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}
		// The returned file is the temp path joined with the chosen name.
		return dirFile;
	}


	/**
	 * 从oss上边下载文件
	 *
	 * @param filePath 要下载的文件的key值
	 * @param ossConfig oss配置参数，如果为空,默认取配置文件中的参数
	 */
	public static String streamingDownloadFromPath(String filePath, OssConfig ossConfig) {
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		String content = "";
		OSSObject ossObject = null;
		BufferedReader reader = null;
		try {
			// Unlike the path-based helpers, a leading "/" on filePath is not stripped here.
			ossObject = ossClient.getObject(ossConfig.getBucketName(), filePath);
			reader = new BufferedReader(new InputStreamReader(ossObject.getObjectContent()));
			// Read in blocks, so line terminators are kept; the bytes are decoded with the platform
			// default charset.
			char[] buffer = new char[8192];
			while (true) {
				int read = reader.read(buffer);
				if (read == -1) {
					break;
				}
				// Each block is appended to the string built so far.
				content += new String(buffer, 0, read);
			}
		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
			log.error("Error Message:" + oe.getErrorMessage());
			log.error("Error Code:" + oe.getErrorCode());
			log.error("Request ID:" + oe.getRequestId());
			log.error("Host ID:" + oe.getHostId());
			throw new RuntimeException("连接远程oss服务器出错："+oe.getMessage());
		} catch (Throwable ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.");
			log.error("Error Message:" + ce.getMessage());
			throw new RuntimeException("下载oss文件失败："+ce.getMessage());
		} finally {
			if (ossClient != null) {
				ossClient.shutdown();
			}
			// The reader closes before the object; a failed close throws from finally and replaces
			// any exception already in flight.
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			if (null != ossObject) {
				try {
					ossObject.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return content;
	}


	/**
	 * 批量删除oss文件
	 * @param keys 文件key的集合(最多1000数量)
	 * @param ossConfig oss配置参数，如果为空,默认取配置文件中的参数
	 */
	public static List<String> removeOssFile(List<String> keys, OssConfig ossConfig, Boolean quiet) {
		// Null or empty lists are rejected, and a single call takes at most 1000 keys.
		if (CollectionUtils.isEmpty(keys)) {
			throw new RuntimeException("文件集合必填");
		}
		if (keys.size() > 1000) {
			throw new RuntimeException("文件数量必须小于1000");
		}
		// quiet defaults to true; in quiet mode OSS reports only failed deletions, so the returned
		// list of deleted keys is empty. Pass false to get the deleted keys back.
		if (null == quiet) {
			quiet = true;
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = null;
		try {
			// The client is created inside try here, so a failure while building it is wrapped
			// like any other error.
			ossClient = OssFileUtils.getOssclient(ossConfig);
			DeleteObjectsResult deleteObjectsResult = ossClient.deleteObjects(new DeleteObjectsRequest(ossConfig.getBucketName()).withKeys(keys).withQuiet(quiet));
			return deleteObjectsResult.getDeletedObjects();
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错：", e);
			throw new RuntimeException("连接远程oss服务器出错："+e.getMessage());
		} catch (ClientException e) {
			log.error("连接oss客户端出错：", e);
			throw new RuntimeException("连接oss客户端出错："+e.getMessage());
		} catch (Exception e) {
			log.error("删除oss文件失败：" + e);
			throw new RuntimeException("删除oss文件失败："+e.getMessage());
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
		}
	}


	/**
	 * 批量下载zip
	 * @param fileList
	 * @param zipName
	 * @return
	 */
	public static File downLoadZipFile(List<FileBO> fileList, String zipName, OssConfig ossConfig) throws IOException {
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		// The zip is a new temp file with prefix "test"; the method does not delete it.
		File zipFile = File.createTempFile("test", ".zip");
		ZipOutputStream zos = null;

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
			CheckedOutputStream checkedStream = new CheckedOutputStream(fileOutputStream, new Adler32());
			zos = new ZipOutputStream(checkedStream);

			// Each FileBO becomes one entry named by its file name plus the extension of its key,
			// e.g. name "report" with key "f/1.pdf" gives "report.pdf"; two equal entry names make
			// putNextEntry throw and abort the whole zip.
			for (FileBO fileBO : fileList) {
				OSSObject ossObject = ossClient.getObject(ossConfig.getBucketName(), fileBO.getFilePath());
				InputStream inputStream = ossObject.getObjectContent();
				String extension = getKeyExtension(fileBO.getFilePath());
				zos.putNextEntry(new ZipEntry(fileBO.getFileName() + extension));
				int nextByte = 0;
				// Copied one byte at a time from the object stream into the current entry.
				while ((nextByte = inputStream.read()) != -1) {
					zos.write(nextByte);
				}
				inputStream.close();
				zos.closeEntry();
			}
			// Closing the ZipOutputStream writes the central directory and closes the checked and
			// file streams below it. On the error path they are closed in finally.
			zos.close();
		} catch (Throwable e) {
			log.error("从oss上批量下载文件出错:", e);
			// Runtime exceptions pass through unchanged; checked exceptions and errors are
			// wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} finally {
			if (null != ossClient) {
				ossClient.shutdown();
			}
			// On success zos is already closed, and a second close on ZipOutputStream does
			// nothing.
			if (null != zos) {
				zos.close();
			}
		}
		return zipFile;
	}



	/**
	 * key中文件名的扩展名（含"."，取最后一个"."起），文件名不含"."时为空串
	 */
	private static String getKeyExtension(String key) {
		// Examples: "x.tar.gz" gives ".gz", "a/.env" gives ".env", and "a.b/c" gives "" since the
		// last dot lies before the last slash.
		int dot = key.lastIndexOf(".");
		return dot > key.lastIndexOf("/") ? key.substring(dot) : "";
	}

	/**
	 * Builds a new client on each call; the caller must shut it down, and every helper here does
	 * so in finally.
	 */
	public static OSS getOssclient(OssConfig ossConfig){
		return new OSSClientBuilder().build(ossConfig.getEndpoint(), ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret());
	}


	/**
	 * 获取分片上传id
	 *
	 * @param ossConfig
	 * @param uploadPath
	 * @return
	 */
	public static String getMulitipartUploadId(OssConfig ossConfig, String uploadPath) {
		if (uploadPath.startsWith("/")) {
			uploadPath = uploadPath.substring(1, uploadPath.length());
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);

		// The returned upload id ties together later mulitipartUpload and completeMultipartUpload
		// calls, which must use the same bucket and key.
		InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(ossConfig.getBucketName(), uploadPath);
		// No catch here, so SDK exceptions reach the caller unwrapped, unlike most helpers.
		try {
			InitiateMultipartUploadResult upresult = ossClient.initiateMultipartUpload(request);

			return upresult.getUploadId();
		} finally {
			ossClient.shutdown();
		}
	}


	/**
	 * 分片上传
	 *
	 * @param ossConfig
	 * @param uploadPath
	 * @param file
	 * @return
	 */
	public static PartETag mulitipartUpload(OssConfig ossConfig, File file, String uploadPath, String uploadId, int partNum) {
		if (uploadPath.startsWith("/")) {
			uploadPath = uploadPath.substring(1, uploadPath.length());
		}
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);

		InputStream instream = null;
		try {
			instream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// The client is shut down before the missing-file error is wrapped, because the later
			// finally block has not been entered yet.
			ossClient.shutdown();
			throw new RuntimeException(e);
		}

		// Each call sends one whole file as one part, so the part size is the file length and
		// partNum decides where those bytes fall in the assembled object.
		UploadPartRequest uploadPartRequest = new UploadPartRequest();
		uploadPartRequest.setBucketName(ossConfig.getBucketName());
		uploadPartRequest.setKey(uploadPath);
		uploadPartRequest.setUploadId(uploadId);
		uploadPartRequest.setInputStream(instream);
		// 设置分片大小。
		uploadPartRequest.setPartSize(file.length());
		// 设置分片号。
		uploadPartRequest.setPartNumber(partNum);
		try {
			UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
			// 返回的PartETag在CompleteMultipartUploadRequest中使用。
			return uploadPartResult.getPartETag();
		} finally {
			// The client shuts down before the stream closes; a failed stream close is only
			// logged.
			ossClient.shutdown();
			try {
				instream.close();
			} catch (IOException e) {
				log.error("关闭分片文件流失败：", e);
			}
		}
	}



	/**
	 * 完成分片上传
	 *
	 * @param ossConfig
	 * @param uploadId
	 * @param uploadPath
	 * @param partETags
	 */
	public static void completeMultipartUpload(OssConfig ossConfig, String uploadId, String uploadPath, List<PartETag> partETags) {
		if (null == ossConfig) {
			ossConfig = OssFileUtils.ossConfig;
		}
		if (null == ossConfig) {
			throw new RuntimeException("ossConfig未配置，请检查tp.oss配置项");
		}
		OSS ossClient = OssFileUtils.getOssclient(ossConfig);
		// uploadPath is used untrimmed here, so it must already lack the leading "/" that the two
		// earlier steps strip.
		CompleteMultipartUploadRequest completeMultipartUploadRequest =
				new CompleteMultipartUploadRequest(ossConfig.getBucketName(), uploadPath, uploadId, partETags);

		try {
			// OSS assembles the listed parts into the final object; errors propagate unwrapped.
			ossClient.completeMultipartUpload(completeMultipartUploadRequest);
		} finally {
			ossClient.shutdown();
		}
	}



	/**
	 * 分片上传测试
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the multipart steps in order: get an upload id, send two local files as parts 1 and
		// 2, then complete with both ETags.
		OssConfig ossConfig = new OssConfig("oss-cn-beijing.aliyuncs.com", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "uat-sale-retail", "http://oss-cn-beijing.aliyuncs.com/uat-sale-retail");
		File file = new File("/Users/demo/Desktop/1月份下班打卡统计的副本.xlsx");
		File file2 = new File("/Users/demo/Desktop/1月份下班打卡统计的副本2.xlsx");

		// All three steps use the same key and upload id, which the completion requires.
		String uploadId =getMulitipartUploadId(ossConfig, "resfile/tempFiles/202304011735001.xlsx");
		PartETag partETag1 = mulitipartUpload(ossConfig,file,"resfile/tempFiles/202304011735001.xlsx",uploadId,1);
		PartETag partETag2 = mulitipartUpload(ossConfig,file2,"resfile/tempFiles/202304011735001.xlsx",uploadId,2);

		// The ETags are listed in part-number order.
		List<PartETag> partETags = new ArrayList<>();
		partETags.add(partETag1);
		partETags.add(partETag2);

		completeMultipartUpload(ossConfig,uploadId,"resfile/tempFiles/202304011735001.xlsx",partETags);

	}

}
