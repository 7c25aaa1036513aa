/*
 * Declares one MyBatis select over escape_code, mapped to EscapeCodePO; ORDER BY id gives each
 * page from listCodes a stable row order across calls.
 */
package com.mirezo.platform.example.dao;

import com.mirezo.platform.db.escape.EscapeCodePO;
import com.mirezo.platform.db.model.Page;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * 分页 DAO：位于 tp.dao.page-aspect.dao-package-pattern 下，带 Page 参数时自动分页
 */
@Mapper
public interface ExampleDao {

    @Select("SELECT parent_code, code, code_title FROM escape_code ORDER BY id")
    List<EscapeCodePO> listCodes(Page<EscapeCodePO> page);
}
