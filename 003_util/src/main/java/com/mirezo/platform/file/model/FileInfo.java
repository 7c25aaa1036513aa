/*
 * Serializable description of one stored file: its stored and original names, size, type and
 * extension, object key, access URL, backend and bucket, upload time, uploader and the business
 * record it is linked to.
 */
package com.mirezo.platform.file.model;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 4790321468913745071L;

    private String fileId;

    private String fileName;

    /**
     * Name the file had when uploaded; it can differ from the stored name, e.g. orig.txt uploaded
     * as given.txt is stored under a docs/given_ key.
     */
    private String originalFileName;

    private Long fileSize;

    private String fileType;

    private String fileExtension;

    /**
     * 存储路径（对象key）
     */
    private String storagePath;

    private String accessUrl;

    private String storageType;

    private String bucketName;

    private LocalDateTime uploadTime;

    private String uploadUserId;

    private String bizId;

    private String bizType;
}
