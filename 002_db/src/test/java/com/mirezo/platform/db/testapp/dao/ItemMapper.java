/*
 * Test mapper whose annotated SQL exercises paging, single inserts and a multi-row upsert.
 */
package com.mirezo.platform.db.testapp.dao;

import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.db.testapp.DbTestApplication.Item;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ItemMapper {

    /**
     * The page parameter isn't referenced in the SQL; it is there so that the paging aspect finds
     * a Page and pages the query.
     */
    @Select("SELECT id, name FROM test_item WHERE id >= #{minId} ORDER BY id")
    List<Item> list(@Param("minId") int minId, @Param("page") Page<Item> page);

    @Select("SELECT id, name FROM test_item WHERE id >= #{minId} ORDER BY id")
    List<Item> listAll(@Param("minId") int minId);

    @Insert("INSERT INTO test_item (id, name) VALUES (#{id}, #{name})")
    int insert(Item item);

    /**
     * #{item.name} after the loop resolves to the last element's name, because
     * CompatForEachSqlNode rebinds item once the foreach ends.
     */
    @Insert("<script>INSERT INTO test_item (id, name) VALUES "
            + "<foreach collection='list' item='item' separator=','>(#{item.id}, #{item.name})</foreach>"
            + " ON DUPLICATE KEY UPDATE name = #{item.name}</script>")
    int upsert(@Param("list") List<Item> items);
}
