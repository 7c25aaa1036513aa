package com.mirezo.platform.db.escape;

import com.mirezo.platform.base.bo.QryEscapeBO;

import java.util.List;
import java.util.Map;

/**
 * Dictionary lookups by parent code and code.
 */
public interface QryEscapeAtomService {

    /**
     * 查询数据字典
     *
     * @param parentCode
     * @param code
     * @return
     */
    String getCodeTitle(String parentCode, String code);

    /**
     * 查询数据字典
     *
     * @param parentCode
     * @return
     */
    List<QryEscapeBO> listEscapeByParentCode(String parentCode);

    /**
     * 查询数据字典
     *
     * @param parentCode
     * @return
     */
    Map<String, String> mapEscapeByParentCode(String parentCode);

    /**
     * 刷新某个父级
     *
     * @param parentCode
     */
    void refresh(String parentCode);
}
