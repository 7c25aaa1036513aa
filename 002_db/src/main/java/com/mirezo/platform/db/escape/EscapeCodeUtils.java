/*
 * Caches code-table titles and lists and reads them back, falling back to the DAO on a miss. A
 * title is stored under ESCAPE_PREFIX + parent + "_" + code, so parent "SEX" and code "1" give
 * "EXTESCAPE_SEX_1". A whole list is stored under PARENT_PREFIX + parent. Every method is static
 * and uses the static cacheClient, so an instance must be built with a client before any call.
 */
package com.mirezo.platform.db.escape;

import com.mirezo.platform.db.escape.dao.EscapeCodeDao;
import com.mirezo.platform.redis.cache.CacheClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 描述：码表工具类
 */
@Slf4j
public class EscapeCodeUtils {

    /**
     * Shared by every static method and set only by the constructor, so it stays null until some
     * instance has been created.
     */
    private static CacheClient cacheClient;

    private static final String ESCAPE_PREFIX = EscapeCodeConstants.ESCAPE_PREFIX;

    private static final String PARENT_PREFIX = EscapeCodeConstants.ESCAPE_PREFIX_PARENT;

    /**
     * Creating an instance only stores the client in the static field, and a later instance
     * replaces it for all callers.
     */
    public EscapeCodeUtils(CacheClient client) {
        EscapeCodeUtils.cacheClient = client;
    }

    /**
     * 重新加载某一个父级节点
     *
     * @param escapeCodeDao
     * @param parentCode
     */
    public static void refresh(EscapeCodeDao escapeCodeDao, String parentCode) {
        if (log.isDebugEnabled()) {
            log.debug("重新加载缓存" + parentCode);
        }
        //删除该父级节点下的缓存
        try {
            // The list key is dropped here but not refilled; listEscapeByParentCode rebuilds it
            // from the DAO on its next call.
            cacheClient.delete(PARENT_PREFIX + parentCode);
            // Pattern match on the title keys, e.g. "EXTESCAPE_SEX*" for parent "SEX"; any failure
            // in this block is only logged, so the reload still goes ahead.
            Set<String> keys = cacheClient.getkeys(ESCAPE_PREFIX + parentCode + "*");
            if(!CollectionUtils.isEmpty(keys)){
                for (String key : keys)
                    cacheClient.delete(key);
            }
        } catch (Exception e) {
            log.error("清除缓存【" + parentCode + "】失败");
        }
        //从码表中重新加载
        List<EscapeCodePO> pos = null;
        try {
            pos = escapeCodeDao.selectByParentCode(parentCode);
        } catch (Exception e) {
            log.error("根据父级编码查询码表失败：" + e.getMessage());
        }
        // A failed or empty query leaves this parent with no cached titles.
        if (CollectionUtils.isEmpty(pos)) {
            return;
        }
        setToCache(pos);
        if (log.isDebugEnabled()) {
            log.debug("重新加载缓存完毕");
        }
    }

    /**
     * 加载码表
     *
     * @param escapeCodeDao
     */
    public static void init(EscapeCodeDao escapeCodeDao) {
        log.debug("启动加载码表");
        List<EscapeCodePO> escapeCodePOS = null;
        try {
            escapeCodePOS = escapeCodeDao.selectAll();
        } catch (Exception e) {
            log.error("查询字典表失败：" + e.getMessage());
        }
        // Failures are only logged before returning, so startup continues with an empty cache that
        // getCodeTitle fills on demand.
        if (CollectionUtils.isEmpty(escapeCodePOS)) {
            return;
        }
        setToCache(escapeCodePOS);
        log.debug("码表加载完毕");
    }

    /**
     * 将数据保存到缓存
     *
     * @param escapeCodePOS
     */
    private static void setToCache(List<EscapeCodePO> escapeCodePOS) {
        for (EscapeCodePO po : escapeCodePOS) {
            String key = ESCAPE_PREFIX + po.getParentCode() + "_" + po.getCode();
            String value = po.getCodeTitle();
            try {
                // Each row is written separately, so one failed write skips only that key.
                cacheClient.set(key, value);
            } catch (Exception e) {
                log.error("【" + key + "】放入缓存失败：" + e.getMessage());
            }
        }
    }

    /**
     * 获取指定转义码的描述
     *
     * @param escapeCodeDao
     * @param parentCode
     * @param code
     * @return String
     */
    public static String getCodeTitle(EscapeCodeDao escapeCodeDao, String parentCode, String code) {
        //先查询缓存
        String key = ESCAPE_PREFIX + parentCode + "_" + code;
        Object valueObj = null;
        try {
            valueObj = cacheClient.get(key);
        } catch (Exception e) {
            log.error("从缓存中查询【" + key + "】失败");
        }
        // A cache error is treated as a miss and falls through to the DAO.
        if (null != valueObj) {
            return valueObj.toString();
        }

        //缓存未查到则进行查询
        try {
            // Whatever the DAO returns is turned into text with toString before it is cached and
            // returned.
            valueObj = escapeCodeDao.selectByParentCodeAndCode(parentCode, code);
        } catch (Exception e) {
            log.error("查询【" + key + "】失败：" + e.getMessage());
        }
        // Null means not found or a failed query; nothing is cached, so the next call queries
        // again.
        if (null == valueObj) {
            return null;
        }

        //放入缓存
        try {
            cacheClient.set(key, valueObj.toString());
        } catch (Exception e) {
            log.error("【" + key + "】放入缓存失败：" + e.getMessage());
        }
        return valueObj.toString();
    }

    /**
     * 获取指定码表信息
     *
     * @param escapeCodeDao
     * @param parentCode
     * @return List
     */
    public static List<EscapeCodePO> listEscapeByParentCode(EscapeCodeDao escapeCodeDao, String parentCode) {
        if (StringUtils.isBlank(parentCode)) {
            log.error("父级编码为空");
            return null;
        }

        List<EscapeCodePO> escapeCodePOS = null;
        try {
            Object obj = cacheClient.get(PARENT_PREFIX + parentCode);
            if (null != obj) {
                // Unchecked cast; this key is written only by this method, as a list of rows.
                return (List<EscapeCodePO>) obj;
            }
            escapeCodePOS = escapeCodeDao.selectByParentCode(parentCode);
            // Empty results are not cached, so every call for such a parent reaches the DAO.
            if (CollectionUtils.isEmpty(escapeCodePOS)) {
                return null;
            }
            cacheClient.set(PARENT_PREFIX + parentCode, escapeCodePOS);
            return escapeCodePOS;
        } catch (Exception e) {
            // Unlike getCodeTitle, cache and DAO failures here are rethrown wrapped in a
            // RuntimeException.
            log.error("查询转义码失败：" + e.getMessage());
            throw new RuntimeException("查询转义码失败", e);
        }
    }

    /**
     * 获取指定码表信息
     *
     * @param escapeCodeDao
     * @param parentCode
     * @return Map
     */
    public static Map<String, String> mapEscapeByParentCode(EscapeCodeDao escapeCodeDao, String parentCode) {
        if (StringUtils.isBlank(parentCode)) {
            log.error("父级编码为空");
            return null;
        }

        Map<String, String> result = new HashMap<>();
        // Reads through the cached list, so an exception from the list reader propagates out of
        // this method.
        List<EscapeCodePO> escapeCodePOS = listEscapeByParentCode(escapeCodeDao, parentCode);
        if (CollectionUtils.isEmpty(escapeCodePOS)) {
            return null;
        }
        try {
            for(EscapeCodePO escapeCodePO:escapeCodePOS){
                // If a code appears twice, the title of its last row wins.
                result.put(escapeCodePO.getCode(), escapeCodePO.getCodeTitle());
            }
            return result;
        } catch (Exception e) {
            log.error("查询转义码失败：", e);
            throw new RuntimeException("查询转义码失败", e);
        }
    }
}
