/*
 * Storage backends by code and display text; MINIO, with code minio, is its single constant.
 */
package com.mirezo.platform.file.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 文件存储类型
 */
@Getter
@AllArgsConstructor
public enum FileStorageTypeEnum {

    MINIO("minio", "MinIO对象存储");

    private final String code;

    private final String desc;
}
