/*
 * Shared string codes for business flags and states: validity, yes/no, review status, enum and
 * hang-up flags, SKU defaults and register types.
 */
package com.mirezo.platform.base.constant;

/************************************************
 * @Description: 业务系统状态编码
 ************************************************/
public class PubConstants {

    /**
     * 是否有效
     */
    public static final String IS_VALID = "1";
    public static final String IS_IN_VALID = "0";

    /**
     * These use the same values as IS_VALID and IS_IN_VALID, so a stored "1" reads as true under
     * either pair.
     */
    public static final String WHETHER_Y = "1";

    public static final String WHETHER_N = "0";
    /**
     * 审核状态
     */
    public static final String CHECK_STATUS_PRE_SUBMIT = "00"; //待提交
    /**
     * Review statuses are two-character codes from "00" to "03". They differ from the
     * single-character flags above, so they must not be compared against those flags.
     */
    public static final String CHECK_STATUS_PENDING_REVIEW = "01"; //待审核
    public static final String CHECK_STATUS_PASSED = "02"; //已通过
    public static final String CHECK_STATUS_DISMISSED = "03"; //已驳回

    /**
     * 是否枚举
     */
    public static final String IS_ENUM = "1";
    public static final String IS_IN_ENUM = "0";

    /**
     * SKU前缀
     */
    public static final String SKU_PREFIX = "SP";

    /**
     * SKU初始状态
     */
    public static final String SKU_INITIAL_STATUS = "00";

    /**
     * SKU初始是否上下架
     */
    public static final String SKU_INITIAL_IS_SHELF = "1";


    /**
     * 是否挂起
     */
    public static final String IS_HANGUP = "1";
    /**
     * The hang-up, enum and validity flags all use "1" and "0", so only the field being read tells
     * which meaning applies.
     */
    public static final String IS_IN_HANGUP = "0";

    /**
     * 主图图片来源类型
     */
    public static final String SKU_MAIN_URL_TYPE = "0";

    /**
     * 1：xml
     */
    public static final String FH_REGISTER_TYPE_XML = "1";

    /**
     * 2：hsf
     */
    public static final String FH_REGISTER_TYPE_HSF = "2";

}
