/*
 * Spring service that exposes the code table through EscapeCodeUtils and passes its DAO on every
 * call. Its @PostConstruct hands the cache client to the utility's static field, which must happen
 * before any lookup. When the root context finishes refreshing, it loads every row into the cache.
 * List results are copied into QryEscapeBO objects. Titles and maps are delegated unchanged, and
 * refresh is delegated behind a blank-parent guard.
 */
package com.mirezo.platform.db.escape;

import com.mirezo.platform.db.escape.dao.EscapeCodeDao;
import com.mirezo.platform.redis.cache.CacheClient;
import com.mirezo.platform.base.bo.QryEscapeBO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("qryEscapeAtomService")
@Slf4j
@RequiredArgsConstructor
public class QryEscapeAtomServiceImpl implements QryEscapeAtomService, ApplicationListener<ContextRefreshedEvent> {


    private final EscapeCodeDao escapeCodeDao;

    private final CacheClient cacheClient;

    /**
     * Runs once dependencies are injected, so the utility has its cache client before
     * onApplicationEvent calls init.
     */
    @PostConstruct
    public void init() {
        log.debug("初始化码表服务");
        // 将缓存客户端设置到工具类的静态字段
        new EscapeCodeUtils(cacheClient);
    }

    @Override
    public String getCodeTitle(String parentCode, String code) {
        return EscapeCodeUtils.getCodeTitle(escapeCodeDao, parentCode, code);
    }

    @Override
    public List<QryEscapeBO> listEscapeByParentCode(String parentCode) {
        List<EscapeCodePO> pos = EscapeCodeUtils.listEscapeByParentCode(escapeCodeDao, parentCode);
        // A null or empty result from the utility both become null, never an empty list.
        if (CollectionUtils.isEmpty(pos)) {
            return null;
        }
        List<QryEscapeBO> rspList = new ArrayList<>(pos.size());
        for (EscapeCodePO po : pos) {
            QryEscapeBO bo = new QryEscapeBO();
            // The PO's code and title map to escapeCode and escapeValue; validFlag is not carried
            // over.
            bo.setEscapeCode(po.getCode());
            bo.setEscapeValue(po.getCodeTitle());
            bo.setParentCode(po.getParentCode());
            bo.setParentDesc(po.getParentDesc());
            bo.setRemark(po.getRemark());
            rspList.add(bo);
        }
        return rspList;
    }

    @Override
    public Map<String, String> mapEscapeByParentCode(String parentCode) {
        return EscapeCodeUtils.mapEscapeByParentCode(escapeCodeDao, parentCode);
    }

    /**
     * 刷新某个父级
     *
     * @param parentCode
     */
    @Override
    public void refresh(String parentCode) {
        // Blank parent codes are ignored, so no keys are deleted.
        if (StringUtils.isBlank(parentCode)) {
            return;
        }
        EscapeCodeUtils.refresh(escapeCodeDao, parentCode);
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Only the root context, which has no parent, triggers loading, so a child context
        // refreshing does not reload the table.
        if (event.getApplicationContext().getParent() == null) {
            log.info("启动加载码表缓存");
            try {
                EscapeCodeUtils.init(escapeCodeDao);
            } catch (Exception e) {
                log.error("码表缓存初始化失败：" + e.getMessage(), e);
            }
        }
    }
}
