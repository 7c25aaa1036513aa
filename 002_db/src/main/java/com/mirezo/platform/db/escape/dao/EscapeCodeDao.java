/*
 * MyBatis mapper interface for EscapeCodePO rows: basic CRUD by string id, plus lookups that list
 * codes under a parent code or return one string for a parent/code pair.
 */
package com.mirezo.platform.db.escape.dao;

import com.mirezo.platform.db.escape.EscapeCodePO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 转码代码
 */
@Mapper
public interface EscapeCodeDao {
    int deleteByPrimaryKey(String id);

    int insertSelective(EscapeCodePO record);

    EscapeCodePO selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(EscapeCodePO record);

    List<EscapeCodePO> selectAll();

    String selectByParentCodeAndCode(@Param("parentCode") String parentCode, @Param("code") String code);

    List<EscapeCodePO> selectByParentCode(String parentCode);
}
