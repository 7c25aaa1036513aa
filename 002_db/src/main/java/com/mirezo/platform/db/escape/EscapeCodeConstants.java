package com.mirezo.platform.db.escape;

/**
 * 描述：码表常量类
 *
 */
public class EscapeCodeConstants {

    /**
     * 码表前缀，用于存放数据到缓存
     */
    public static final String ESCAPE_PREFIX = "EXTESCAPE_";
    /**
     * 码表前缀，用于存放数据到缓存
     */
    public static final String ESCAPE_PREFIX_PARENT = ESCAPE_PREFIX + "PARENT_";
}
