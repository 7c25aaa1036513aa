/*
 * Serializable Lombok data holder for one code dictionary entry: its code, the value it maps to,
 * the parent code and description of its group, and a remark.
 */
package com.mirezo.platform.base.bo;

import java.io.Serializable;

import lombok.Data;

/**
 * @Description: 数据字典查询结果
 */
@Data
public class QryEscapeBO implements Serializable {

    private static final long serialVersionUID = 6106925380839216218L;

    /**
     * 编码
     */
    private String escapeCode;

    /**
     * 编码对应的值
     */
    private String escapeValue;

    /**
     * 父级编码
     */
    private String parentCode;

    /**
     * 父级描述
     */
    private String parentDesc;

    /**
     * 备注
     */
    private String remark;
}
