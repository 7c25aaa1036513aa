/*
 * MyBatis mapper declaring EscapeCodePO data access: primary-key insert, read, update and delete,
 * a full listing, and lookups by parent code.
 */
package com.mirezo.platform.db.escape;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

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
