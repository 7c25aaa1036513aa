/*
 * Boots the same test application against a local PostgreSQL with Redis switched off, which also
 * disables the Redis-backed dictionary configuration, and checks that paging picks the PostgreSQL
 * dialect from the URL.
 */
package com.mirezo.platform.db;

import static org.assertj.core.api.Assertions.assertThat;

import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.db.testapp.DbTestApplication;
import com.mirezo.platform.db.testapp.DbTestApplication.Item;
import com.mirezo.platform.db.testapp.dao.ItemMapper;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Paging on PostgreSQL (127.0.0.1:5432, database test): the dialect comes from the JDBC URL.
 */
class PostgreSqlPagingTest {

    @Test
    void pagingOnPostgreSql() {
        // try-with-resources closes the context even when an assertion fails.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DbTestApplication.class)
                .web(WebApplicationType.NONE).properties(
                        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/test", "spring.datasource.username=postgres",
                        "tp.redis.enable=false",
                        "tp.dao.page-aspect.dao-package-pattern=com.mirezo.platform.db.testapp.dao").run()) {
            // The application's own JdbcTemplate prepares the table, so the test needs no separate
            // data source.
            JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
            jdbc.execute("DROP TABLE IF EXISTS test_item");
            jdbc.execute("CREATE TABLE test_item (id INT PRIMARY KEY, name VARCHAR(32))");
            for (int i = 1; i <= 5; i++) {
                jdbc.update("INSERT INTO test_item (id, name) VALUES (?, ?)", i, "n" + i);
            }
            // Page 3 of size 2 over five rows gives offset 4, which leaves only id 5, while the
            // count still reports all 5 rows.
            Page<Item> page = new Page<>(3, 2);
            assertThat(ctx.getBean(ItemMapper.class).list(1, page).stream().map(Item::getId).collect(Collectors.toList()))
                    .containsExactly(5);
            assertThat(page.getTotal()).isEqualTo(5);
        }
    }
}
