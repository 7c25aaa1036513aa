/*
 * Serializable row of the code table: a code and its title under a parent code, plus remark and
 * flag.
 */
package com.mirezo.platform.db.escape;

import java.io.Serializable;

import lombok.Data;

@Data
public class EscapeCodePO implements Serializable {
    private static final long serialVersionUID = -6260685792949229003L;

    private String parentCode;

    private String parentDesc;

    private String code;

    private String codeTitle;

    private String remark;

    private String validFlag;
}
