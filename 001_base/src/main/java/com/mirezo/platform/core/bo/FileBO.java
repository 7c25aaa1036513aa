/*
 * Serializable Lombok data holder that pairs a file's storage path, used as its key, with its file
 * name; Lombok generates both an empty and a full constructor.
 */
package com.mirezo.platform.core.bo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 文件信息：文件路径（存储key）和文件名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileBO implements Serializable {

    private static final long serialVersionUID = -2755417312463236171L;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 文件名称
     */
    private String fileName;
}
