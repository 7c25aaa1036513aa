/*
 * Stores, reads and manages objects in one MinIO bucket through static methods. A Spring
 * configuration bean is created only when tp.file.minio.enable is "true", and at @PostConstruct it
 * copies its injected client and properties into static fields that every static method reads, so
 * that step must run before any call. Uploads build an object key from the given path (or the
 * default prefix) plus the file's base name tagged with the first 8 hex chars of a generated MD5
 * id, and return a FileInfo wrapped in FileUploadResult. Multipart upload is emulated with plain
 * objects: init records uploadId→key in a shared concurrent map, each part is written as
 * key+".partN", and completion concatenates the parts by number into the key and deletes them.
 * Download, delete, exists, copy and getFileInfo take the object key itself as fileId.
 */
package com.mirezo.platform.file.util;

import com.mirezo.platform.file.enums.FileStorageTypeEnum;
import com.mirezo.platform.file.model.FileInfo;
import com.mirezo.platform.file.model.FileUploadResult;
import com.mirezo.platform.file.properties.MinioProperties;

import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;
import io.minio.messages.Item;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * MinIO工具类
 *
 * @description 提供MinIO存储相关的工具方法
 */
@Slf4j
@Configuration
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "tp.file.minio", name = "enable", havingValue = "true")
public class MinioFileUtils {

    /**
     * Injected instance fields; they are read only by initStaticProperties, which copies them into
     * the static fields the static methods use.
     */
    private final MinioClient minioClient;
    private final MinioProperties minioProperties;

    /**
     * 静态化配置类和客户端，供静态方法使用
     */
    private static MinioClient staticMinioClient;
    private static MinioProperties staticMinioProperties;
    /**
     * Guard for the double-checked assignments in initStaticProperties.
     */
    private static final Object lock = new Object();

    /**
     * 分片上传缓存
     */
    private static Map<String, String> multipartUploadCache = new ConcurrentHashMap<>();

    /**
     * 初始化静态属性
     */
    @PostConstruct
    public void initStaticProperties() {
        // Each static field is set only while still null, so if a second bean instance initializes
        // later it keeps the first instance's client and properties.
        if (MinioFileUtils.staticMinioProperties == null) {
            synchronized (lock) {
                if (MinioFileUtils.staticMinioProperties == null) {
                    MinioFileUtils.staticMinioProperties = minioProperties;
                }
            }
        }
        if (MinioFileUtils.staticMinioClient == null) {
            synchronized (lock) {
                if (MinioFileUtils.staticMinioClient == null) {
                    MinioFileUtils.staticMinioClient = minioClient;
                }
            }
        }
    }

    /**
     * 上传文件
     */
    public static FileUploadResult upload(MultipartFile file, String path, String bizId, String bizType) {
        // The client's original filename becomes the stored name; if it is null, buildStoragePath
        // fails inside uploadWithName's try and a fail result is returned.
        return uploadWithName(file, path, file.getOriginalFilename(), bizId, bizType);
    }

    /**
     * 上传文件（指定文件名）
     */
    public static FileUploadResult uploadWithName(MultipartFile file, String path, String fileName,
                                                 String bizId, String bizType) {
        long startTime = System.currentTimeMillis();

        try {
            // The id is the MD5 hex of path, name, millisecond time and 8 random hex chars, so two
            // uploads of the same name in the same path still get different ids and keys.
            String fileId = generateFileId(fileName, path);
            // Example: path "docs", name "report.pdf", id starting "3f2a9c1e" gives key
            // "docs/report_3f2a9c1e.pdf".
            String storagePath = buildStoragePath(fileId, path, fileName);

            // 上传到MinIO
            try (InputStream fileStream = file.getInputStream()) {
                // The exact size is known, so partSize -1 lets the SDK pick its own part size.
                staticMinioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(staticMinioProperties.getBucketName())
                                .object(storagePath)
                                .stream(fileStream, file.getSize(), -1)
                                .contentType(file.getContentType())
                                .build()
                );
            }

            // fileName comes from the argument, while originalFileName is still read from the
            // multipart file, so the two can differ.
            FileInfo fileInfo = buildFileInfo(fileId, fileName, file, storagePath, bizId, bizType);

            // Elapsed milliseconds cover id generation, the upload and metadata building.
            long uploadTime = System.currentTimeMillis() - startTime;
            log.debug("MinIO文件上传成功，fileId: {}, storagePath: {}", fileId, storagePath);

            return FileUploadResult.success(fileInfo, uploadTime);

        } catch (Exception e) {
            log.error("MinIO文件上传失败，path: {}, bizId: {}", path, bizId, e);
            // Every exception, including an illegal path, becomes a fail result; nothing is thrown
            // to the caller.
            return FileUploadResult.fail("MINIO_UPLOAD_ERROR", e.getMessage());
        }
    }

    /**
     * 上传文件流
     */
    public static FileUploadResult uploadStream(InputStream inputStream, String fileName, Long fileSize,
                                               String contentType, String path, String bizId, String bizType) {
        // The caller's stream is read but not closed here, so the caller keeps ownership of it.
        long startTime = System.currentTimeMillis();

        try {
            String fileId = generateFileId(fileName, path);
            String storagePath = buildStoragePath(fileId, path, fileName);

            // 上传到MinIO
            staticMinioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(storagePath)
                            // 大小未知时按最小分片大小分片上传
                            .stream(inputStream, fileSize != null ? fileSize : -1, fileSize != null ? -1 : ObjectWriteArgs.MIN_MULTIPART_SIZE)
                            .contentType(contentType)
                            .build()
            );

            // fileSize may be null here when the size was unknown; it is copied as given, not
            // measured.
            FileInfo fileInfo = FileInfo.builder()
                    .fileId(fileId)
                    .fileName(fileName)
                    .originalFileName(fileName)
                    .fileSize(fileSize)
                    .fileType(contentType)
                    .fileExtension(getFileExtension(fileName))
                    .storagePath(storagePath)
                    .accessUrl(generateAccessUrl(storagePath))
                    .storageType(FileStorageTypeEnum.MINIO.getCode())
                    .bucketName(staticMinioProperties.getBucketName())
                    .uploadTime(LocalDateTime.now())
                    .uploadUserId("system")
                    .bizId(bizId)
                    .bizType(bizType)
                    .build();

            long uploadTime = System.currentTimeMillis() - startTime;
            return FileUploadResult.success(fileInfo, uploadTime);

        } catch (Exception e) {
            log.error("MinIO文件流上传失败，fileName: {}, path: {}", fileName, path, e);
            return FileUploadResult.fail("MINIO_UPLOAD_STREAM_ERROR", e.getMessage());
        }
    }

    /**
     * 批量上传文件
     */
    public static List<FileUploadResult> uploadBatch(List<MultipartFile> files, String path,
                                                   String bizId, String bizType) {
        // Files are uploaded one by one; a failure is recorded in that file's result and the loop
        // continues, so results match the input order.
        List<FileUploadResult> results = new ArrayList<>();

        for (MultipartFile file : files) {
            results.add(upload(file, path, bizId, bizType));
        }

        return results;
    }

    /**
     * 初始化分片上传
     */
    public static String initMultipartUpload(String fileName, Long fileSize, String contentType,
                                            String path, String bizId, String bizType) {
        try {
            // No request goes to MinIO here; only the final key and a local random UUID are
            // produced.
            String fileId = generateFileId(fileName, path);
            String storagePath = buildStoragePath(fileId, path, fileName);

            String uploadId = UUID.randomUUID().toString();
            // The entry lives in memory until completion succeeds or the upload is cancelled, and
            // is lost if the process restarts.
            multipartUploadCache.put(uploadId, storagePath);

            log.debug("MinIO分片上传初始化成功，uploadId: {}, storagePath: {}", uploadId, storagePath);
            return uploadId;

        } catch (Exception e) {
            log.error("MinIO分片上传初始化失败，fileName: {}, path: {}", fileName, path, e);
            // Unlike the upload methods, failures here are thrown as RuntimeException.
            throw new RuntimeException("分片上传初始化失败", e);
        }
    }

    /**
     * 上传分片
     */
    public static String uploadPart(String uploadId, int partNumber, InputStream inputStream, long partSize) {
        try {
            // 每个分片作为独立对象存储
            String storagePath = multipartUploadCache.get(uploadId);
            // An unknown, completed or cancelled uploadId is rejected; the exception is wrapped
            // and rethrown below.
            if (storagePath == null) {
                throw new IllegalArgumentException("无效的上传ID: " + uploadId);
            }

            // Example: key "docs/report_3f2a9c1e.pdf" and part 3 give
            // "docs/report_3f2a9c1e.pdf.part3"; completion parses the text after ".part" as an
            // integer.
            String partPath = storagePath + ".part" + partNumber;

            // Sending the same part number again overwrites that part object.
            staticMinioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(partPath)
                            .stream(inputStream, partSize, -1)
                            .build()
            );

            // The returned tag is the MD5 hex of the part's key string, not of its content.
            String eTag = DigestUtils.md5DigestAsHex(partPath.getBytes());
            log.debug("MinIO分片上传成功，uploadId: {}, partNumber: {}, partPath: {}",
                    uploadId, partNumber, partPath);

            return eTag;

        } catch (Exception e) {
            log.error("MinIO分片上传失败，uploadId: {}, partNumber: {}", uploadId, partNumber, e);
            throw new RuntimeException("分片上传失败", e);
        }
    }

    /**
     * 完成分片上传
     */
    public static FileUploadResult completeMultipartUpload(String uploadId, List<String> partETags) {
        long startTime = System.currentTimeMillis();

        try {
            // Completion needs the uploadId to be still cached. partETags are not read: the parts are
            // the objects storagePath + ".partN" that uploadPart wrote.
            String storagePath = multipartUploadCache.get(uploadId);
            if (storagePath == null) {
                throw new IllegalArgumentException("无效的上传ID: " + uploadId);
            }

            // 按分片号顺序合并分片为一个对象，合并后删除分片
            String partPrefix = storagePath + ".part";
            // TreeMap orders parts numerically, so part10 follows part9; a string order would have
            // put it after part1.
            TreeMap<Integer, Item> parts = new TreeMap<>();
            for (Result<Item> result : staticMinioClient.listObjects(ListObjectsArgs.builder()
                    .bucket(staticMinioProperties.getBucketName()).prefix(partPrefix).build())) {
                // A suffix that is not an integer makes Integer.valueOf throw, which ends in a
                // fail result with the parts left in place.
                Item item = result.get();
                parts.put(Integer.valueOf(item.objectName().substring(partPrefix.length())), item);
            }
            // All part streams are opened before the merged write starts.
            List<InputStream> streams = new ArrayList<>();
            for (Item part : parts.values()) {
                streams.add(download(part.objectName()));
            }
            // The merged length is the sum of the listed part sizes; with no parts it is 0 and an
            // empty object is written at the key.
            long size = parts.values().stream().mapToLong(Item::size).sum();
            // SequenceInputStream reads the parts in TreeMap order and closes each when exhausted;
            // closing it also closes any remaining streams.
            try (InputStream merged = new SequenceInputStream(Collections.enumeration(streams))) {
                staticMinioClient.putObject(PutObjectArgs.builder().bucket(staticMinioProperties.getBucketName())
                        .object(storagePath).stream(merged, size, -1).build());
            }
            // Parts are deleted only after the merged object is written; a failed delete just
            // returns false and is not checked.
            for (Item part : parts.values()) {
                delete(part.objectName());
            }

            // The result carries no size, type or business ids, and its fileId is the MD5 of the
            // key, not the id used to build the key at init.
            String fileName = extractFileNameFromPath(storagePath);
            FileInfo fileInfo = FileInfo.builder()
                    .fileId(generateFileIdFromPath(storagePath))
                    .fileName(fileName)
                    .originalFileName(fileName)
                    .storagePath(storagePath)
                    .accessUrl(generateAccessUrl(storagePath))
                    .storageType(FileStorageTypeEnum.MINIO.getCode())
                    .bucketName(staticMinioProperties.getBucketName())
                    .uploadTime(LocalDateTime.now())
                    .build();

            // The cache entry is removed only on success, so a failed completion can be retried
            // with the same uploadId.
            multipartUploadCache.remove(uploadId);

            long uploadTime = System.currentTimeMillis() - startTime;
            log.debug("MinIO分片上传完成，uploadId: {}, storagePath: {}", uploadId, storagePath);

            return FileUploadResult.success(fileInfo, uploadTime);

        } catch (Exception e) {
            log.error("MinIO分片上传完成失败，uploadId: {}", uploadId, e);
            return FileUploadResult.fail("MINIO_COMPLETE_MULTIPART_ERROR", e.getMessage());
        }
    }

    /**
     * 取消分片上传
     */
    public static void cancelMultipartUpload(String uploadId) {
        try {
            // An unknown uploadId is only logged, not treated as an error.
            String storagePath = multipartUploadCache.get(uploadId);
            if (storagePath == null) {
                log.warn("取消分片上传失败，无效的上传ID: {}", uploadId);
                return;
            }

            // 仅移除缓存记录，已上传的分片不做清理
            multipartUploadCache.remove(uploadId);
            log.debug("MinIO分片上传已取消，uploadId: {}", uploadId);

        } catch (Exception e) {
            log.error("MinIO分片上传取消失败，uploadId: {}", uploadId, e);
            throw new RuntimeException("分片上传取消失败", e);
        }
    }

    /**
     * 下载文件
     */
    public static InputStream download(String fileId) {
        try {
            // The caller must close the returned stream; fileId here is the object key, such as
            // FileInfo.storagePath.
            return staticMinioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(fileId)
                            .build()
            );

        } catch (Exception e) {
            log.error("MinIO文件下载失败，fileId: {}", fileId, e);
            throw new RuntimeException("文件下载失败", e);
        }
    }

    /**
     * 下载文件到本地
     */
    public static boolean downloadToLocal(String fileId, String localPath) {
        // An existing local file is replaced; any failure, such as a missing parent directory,
        // returns false.
        try (InputStream inputStream = download(fileId)) {
            Files.copy(inputStream, Paths.get(localPath), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            log.error("MinIO文件下载到本地失败，fileId: {}, localPath: {}", fileId, localPath, e);
            return false;
        }
    }

    /**
     * 获取文件访问URL
     */
    public static String getAccessUrl(String fileId, long expires) {
        try {
            // With a domain configured, a plain unsigned URL is returned and expires is ignored.
            if (StringUtils.hasText(staticMinioProperties.getDomain())) {
                return staticMinioProperties.getDomain() + "/" + staticMinioProperties.getBucketName() + "/" + fileId;
            }

            // expires is cast to int and passed to the SDK as the presigned URL's lifetime in
            // seconds.
            return staticMinioClient.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket(staticMinioProperties.getBucketName())
                            .object(fileId)
                            .expiry((int) expires)
                            .build()
            );

        } catch (Exception e) {
            log.error("生成MinIO访问URL失败，fileId: {}", fileId, e);
            throw new RuntimeException("生成访问URL失败", e);
        }
    }

    /**
     * 获取缩略图URL
     */
    public static String getThumbnailUrl(String fileId, Integer width, Integer height, long expires) {
        // 不处理尺寸，直接返回原文件访问URL
        return getAccessUrl(fileId, expires);
    }

    /**
     * 删除文件
     */
    public static boolean delete(String fileId) {
        try {
            // The boolean result reflects only whether the SDK call threw; errors are logged, not
            // rethrown.
            staticMinioClient.removeObject(
                    RemoveObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(fileId)
                            .build()
            );

            log.debug("MinIO文件删除成功，fileId: {}", fileId);
            return true;

        } catch (Exception e) {
            log.error("MinIO文件删除失败，fileId: {}", fileId, e);
            return false;
        }
    }

    /**
     * 批量删除文件
     */
    public static int deleteBatch(List<String> fileIds) {
        // Keys are deleted one at a time and the count of true results is returned, so a partial
        // failure shows as a smaller count.
        int successCount = 0;

        for (String fileId : fileIds) {
            if (delete(fileId)) {
                successCount++;
            }
        }

        return successCount;
    }

    /**
     * 获取文件信息
     */
    public static FileInfo getFileInfo(String fileId) {
        try {
            StatObjectResponse stat = staticMinioClient.statObject(
                    StatObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(fileId)
                            .build()
            );

            // uploadTime is the time of this lookup, not when the object was stored, and fileName
            // is the key's last segment.
            return FileInfo.builder()
                    .fileId(fileId)
                    .fileName(extractFileNameFromPath(fileId))
                    .fileSize(stat.size())
                    .fileType(stat.contentType())
                    .storagePath(fileId)
                    .accessUrl(generateAccessUrl(fileId))
                    .storageType(FileStorageTypeEnum.MINIO.getCode())
                    .bucketName(staticMinioProperties.getBucketName())
                    .uploadTime(LocalDateTime.now())
                    .build();

        } catch (ErrorResponseException e) {
            // A missing key gives null; any other server error is thrown.
            if (e.errorResponse().code().equals("NoSuchKey")) {
                return null;
            }
            log.error("获取MinIO文件信息失败，fileId: {}", fileId, e);
            throw new RuntimeException("获取文件信息失败", e);
        } catch (Exception e) {
            log.error("获取MinIO文件信息失败，fileId: {}", fileId, e);
            throw new RuntimeException("获取文件信息失败", e);
        }
    }

    /**
     * 检查文件是否存在
     */
    public static boolean exists(String fileId) {
        try {
            staticMinioClient.statObject(
                    StatObjectArgs.builder()
                            .bucket(staticMinioProperties.getBucketName())
                            .object(fileId)
                            .build()
            );

            return true;

        } catch (ErrorResponseException e) {
            // A missing key and any other failure both give false, but only the latter is logged
            // as an error.
            if (e.errorResponse().code().equals("NoSuchKey")) {
                return false;
            }
            log.error("检查MinIO文件是否存在失败，fileId: {}", fileId, e);
            return false;
        } catch (Exception e) {
            log.error("检查MinIO文件是否存在失败，fileId: {}", fileId, e);
            return false;
        }
    }

    /**
     * 复制文件
     */
    public static String copy(String sourceFileId, String targetPath) {
        try {
            // Only the last segment of the source key is kept: "docs/report_3f2a9c1e.pdf" copied
            // to "archive" becomes "archive/report_3f2a9c1e.pdf".
            String fileName = extractFileNameFromPath(sourceFileId);
            String targetKey = targetPath + "/" + fileName;

            staticMinioClient.copyObject(
                    CopyObjectArgs.builder()
                            .source(
                                    CopySource.builder()
                                            .bucket(staticMinioProperties.getBucketName())
                                            .object(sourceFileId)
                                            .build()
                            )
                            .bucket(staticMinioProperties.getBucketName())
                            .object(targetKey)
                            .build()
            );

            // Returns the new key, which download, delete and exists take as the fileId.
            return targetKey;

        } catch (Exception e) {
            log.error("MinIO文件复制失败，sourceFileId: {}, targetPath: {}", sourceFileId, targetPath, e);
            throw new RuntimeException("文件复制失败", e);
        }
    }

    /**
     * 移动文件
     */
    public static boolean move(String sourceFileId, String targetPath) {
        try {
            // copy either returns the new key or throws, and a throw is caught below as false; the
            // source is deleted only after the copy exists.
            String newFileId = copy(sourceFileId, targetPath);
            if (newFileId == null) {
                return false;
            }
            // If the delete fails, false is returned while the copy stays in place.
            return delete(sourceFileId);

        } catch (Exception e) {
            log.error("MinIO文件移动失败，sourceFileId: {}, targetPath: {}", sourceFileId, targetPath, e);
            return false;
        }
    }

    /**
     * 获取文件存储类型
     */
    public static String getStorageType() {
        return FileStorageTypeEnum.MINIO.getCode();
    }

    /**
     * 获取Bucket名称
     */
    public static String getBucketName() {
        return staticMinioProperties.getBucketName();
    }

    /**
     * 生成文件ID
     */
    private static String generateFileId(String fileName, String path) {
        // The four inputs are joined and hashed below, giving a 32-char hex id whose first 8 chars
        // end up in the key.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String random = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String base = (path != null ? path + "/" : "") + fileName + "_" + timestamp + "_" + random;
        return DigestUtils.md5DigestAsHex(base.getBytes());
    }

    /**
     * 从路径生成文件ID
     */
    private static String generateFileIdFromPath(String path) {
        return DigestUtils.md5DigestAsHex(path.getBytes());
    }

    /**
     * 构建存储路径
     */
    private static String buildStoragePath(String fileId, String path, String fileName) {
        // The default prefix is used as configured, with no trailing slash added.
        String prefix = staticMinioProperties.getDefaultPathPrefix();
        if (StringUtils.hasText(path)) {
            // Only a segment exactly equal to "..", split on / or \, is rejected: "a/../b" fails,
            // "a..b" passes.
            if (hasParentSegment(path)) {
                throw new IllegalArgumentException("非法的存储路径: " + path);
            }
            prefix = path.endsWith("/") ? path : path + "/";
        }

        // 原文件名后追加文件ID前8位，保留原始扩展名
        String baseName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        String extension = getFileExtension(baseName);
        // The last dot splits the name: "archive.tar.gz" gives "archive.tar" plus ".gz"; ".env"
        // gives an empty name, so the key ends "_3f2a9c1e.env"; with no dot the extension is "".
        int dotIndex = baseName.lastIndexOf('.');
        String nameWithoutExt = dotIndex >= 0 ? baseName.substring(0, dotIndex) : baseName;

        return prefix + nameWithoutExt + "_" + fileId.substring(0, 8) + extension;
    }

    /**
     * 判断路径中是否包含上级目录片段
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成访问URL
     */
    private static String generateAccessUrl(String storagePath) {
        // The domain form is unsigned; otherwise the secure flag picks https or http in front of
        // the endpoint.
        if (StringUtils.hasText(staticMinioProperties.getDomain())) {
            return staticMinioProperties.getDomain() + "/" + staticMinioProperties.getBucketName() + "/" + storagePath;
        }

        // 使用MinIO端点生成URL
        String protocol = staticMinioProperties.getSecure() ? "https://" : "http://";
        return protocol + staticMinioProperties.getEndpoint() + "/" + staticMinioProperties.getBucketName() + "/" + storagePath;
    }

    /**
     * 构建文件信息
     */
    private static FileInfo buildFileInfo(String fileId, String fileName, MultipartFile file,
                                         String storagePath, String bizId, String bizType) {
        return FileInfo.builder()
                .fileId(fileId)
                .fileName(fileName)
                .originalFileName(file.getOriginalFilename())
                .fileSize(file.getSize())
                .fileType(file.getContentType())
                .fileExtension(getFileExtension(fileName))
                .storagePath(storagePath)
                .accessUrl(generateAccessUrl(storagePath))
                .storageType(FileStorageTypeEnum.MINIO.getCode())
                .bucketName(staticMinioProperties.getBucketName())
                .uploadTime(LocalDateTime.now())
                .uploadUserId("system")
                .bizId(bizId)
                .bizType(bizType)
                .build();
    }

    /**
     * 获取文件扩展名
     */
    private static String getFileExtension(String fileName) {
        // The extension keeps its leading dot and starts at the last dot anywhere in the string.
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }

    /**
     * 从路径提取文件名
     */
    private static String extractFileNameFromPath(String path) {
        // A path with no slash, or null, is returned unchanged.
        if (path != null && path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }
}
