/*
 * Outcome of one upload: success with the stored FileInfo and elapsed milliseconds, or failure
 * with an error code and message. Results are built through the two static factories rather than
 * by setting fields.
 */
package com.mirezo.platform.file.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 文件上传结果
 */
@Data
public class FileUploadResult implements Serializable {

    private static final long serialVersionUID = -3164420618738195484L;

    private boolean success;

    private FileInfo fileInfo;

    /**
     * 上传耗时，毫秒
     */
    private long uploadTime;

    private String errorCode;

    private String errorMessage;

    public static FileUploadResult success(FileInfo fileInfo, long uploadTime) {
        FileUploadResult result = new FileUploadResult();
        result.setSuccess(true);
        result.setFileInfo(fileInfo);
        result.setUploadTime(uploadTime);
        return result;
    }

    /**
     * success keeps its default false and fileInfo stays null, so callers must check isSuccess
     * before reading fileInfo; uploadTime stays 0.
     */
    public static FileUploadResult fail(String errorCode, String errorMessage) {
        FileUploadResult result = new FileUploadResult();
        result.setErrorCode(errorCode);
        result.setErrorMessage(errorMessage);
        return result;
    }
}
