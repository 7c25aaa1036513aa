/*
 * Integration tests against a local MariaDB and Redis. start loads the schema script, recreates
 * test_item, seeds TPT_ dictionary rows and clears tpt_ sequence rows through a plain
 * JdbcTemplate, then boots DbTestApplication with paging limited to the test DAO package and
 * transactions on the test service package. All tests share that one context and one table, so
 * each test first resets test_item with items. stop deletes the cached TPT_ dictionary keys from
 * Redis before closing the context.
 */
package com.mirezo.platform.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.druid.pool.DruidDataSource;
import com.mirezo.platform.base.bo.QryEscapeBO;
import com.mirezo.platform.db.escape.QryEscapeAtomService;
import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.db.model.PageConstant;
import com.mirezo.platform.db.testapp.DbTestApplication;
import com.mirezo.platform.db.testapp.DbTestApplication.Item;
import com.mirezo.platform.db.testapp.dao.ItemMapper;
import com.mirezo.platform.db.testapp.service.ItemService;
import com.mirezo.platform.redis.cache.CacheClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Paging, transactions, foreach with ON DUPLICATE KEY, the code dictionary and both id sequences on MariaDB (127.0.0.1:3306, database test) and Redis, in a caller's Spring Boot application.
 */
class MariaDbTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    /**
     * Static because JUnit's BeforeAll and AfterAll methods are static here; one context serves
     * every test.
     */
    static ConfigurableApplicationContext ctx;
    static JdbcTemplate jdbc;

    @BeforeAll
    static void start() throws Exception {
        // A driver-manager data source works outside the application's pool and transactions, so
        // the seeding writes below don't depend on the application context.
        DriverManagerDataSource plain = new DriverManagerDataSource(URL, "root", "");
        try (java.sql.Connection conn = plain.getConnection()) {
            ScriptUtils.executeSqlScript(conn, new ClassPathResource("db/tp-db-schema.sql"));
        }
        jdbc = new JdbcTemplate(plain);
        jdbc.execute("DROP TABLE IF EXISTS test_item");
        jdbc.execute("CREATE TABLE test_item (id INT PRIMARY KEY, name VARCHAR(32))");
        // Old TPT_ rows are removed first so that reruns don't add the seeded entries twice.
        jdbc.update("DELETE FROM escape_code WHERE parent_code IN ('TPT_SEX', 'TPT_COLOR')");
        jdbc.update("INSERT INTO escape_code (parent_code, parent_desc, code, code_title) VALUES "
                + "('TPT_SEX', 'sex', '1', 'male'), ('TPT_SEX', 'sex', '2', 'female'), "
                + "('TPT_COLOR', 'color', 'R', 'red')");
        // Clearing tpt_ sequences lets sequencesHandOutTheirIds insert its rows and expect the
        // same values on every run.
        jdbc.update("DELETE FROM sequence WHERE sequence_name LIKE 'tpt_%'");
        jdbc.update("DELETE FROM ohaotian_order_sequence WHERE name LIKE 'tpt_%'");

        // The context starts only after seeding, so the dictionary load at startup already sees
        // TPT_SEX and TPT_COLOR.
        ctx = new SpringApplicationBuilder(DbTestApplication.class).web(WebApplicationType.NONE).properties(
                "spring.datasource.url=" + URL, "spring.datasource.username=root", "spring.datasource.password=",
                "tp.dao.page-aspect.dao-package-pattern=com.mirezo.platform.db.testapp.dao",
                "tp.transaction.expression=execution(* com.mirezo.platform.db.testapp.service..*(..))").run();
    }

    @AfterAll
    static void stop() {
        CacheClient cache = ctx.getBean(CacheClient.class);
        // Dictionary entries are cached under keys such as EXTESCAPE_TPT_SEX_1, which this pattern
        // matches.
        cache.getkeys("EXTESCAPE_*TPT_*").forEach(cache::delete);
        ctx.close();
    }

    /**
     * Replaces the table contents with rows 1 to count named n1 to n<count>; a count of 0 just
     * empties it.
     */
    private static void items(int count) {
        jdbc.update("DELETE FROM test_item");
        for (int i = 1; i <= count; i++) {
            jdbc.update("INSERT INTO test_item (id, name) VALUES (?, ?)", i, "n" + i);
        }
    }

    private static List<Integer> ids(List<Item> items) {
        return items.stream().map(Item::getId).collect(Collectors.toList());
    }

    @Test
    void pagingCountsAndCutsThePage() {
        // Page 2 of size 2 over five rows gives offset 2 and ids 3 and 4; the count ignores
        // paging, so the total is 5.
        items(5);
        ItemMapper mapper = ctx.getBean(ItemMapper.class);
        Page<Item> page = new Page<>(2, 2);
        assertThat(ids(mapper.list(1, page))).containsExactly(3, 4);
        assertThat(page.getTotal()).isEqualTo(5);

        // minId 3 leaves ids 3, 4 and 5, so the total follows the WHERE clause and is 3, while
        // page 1 returns 3 and 4.
        Page<Item> filtered = new Page<>(1, 2);
        assertThat(ids(mapper.list(3, filtered))).containsExactly(3, 4);
        assertThat(filtered.getTotal()).isEqualTo(3);

        // Without a Page argument, or with NOT_PAGING as the page size, all five rows come back.
        assertThat(mapper.listAll(1)).hasSize(5);
        assertThat(mapper.list(1, new Page<>(1, PageConstant.NOT_PAGING))).hasSize(5);
    }

    @Test
    void transactionRollsBackOnCheckedExceptionAndCommitsOtherwise() throws Exception {
        items(0);
        ItemService service = ctx.getBean(ItemService.class);
        // The exception is checked, yet the inserts are gone afterwards, so the configured
        // transaction rolls back on checked exceptions too.
        assertThatThrownBy(() -> service.saveItems(Arrays.asList(new Item(1, "a"), new Item(2, "b")), true))
                .hasMessage("fail after insert");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM test_item", Integer.class)).isZero();

        service.saveItems(Arrays.asList(new Item(1, "a"), new Item(2, "b")), false);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM test_item", Integer.class)).isEqualTo(2);
    }

    @Test
    void foreachWithOnDuplicateKeyInsertsThenUpdates() {
        items(0);
        ItemMapper mapper = ctx.getBean(ItemMapper.class);
        // The update clause refers to item after the loop, which resolves only because item stays
        // bound once the foreach ends.
        mapper.upsert(Arrays.asList(new Item(1, "a"), new Item(2, "b")));
        assertThat(jdbc.queryForList("SELECT name FROM test_item ORDER BY id", String.class)).containsExactly("a", "b");

        // Id 2 already exists, so its name changes from b to c while id 1 keeps a.
        mapper.upsert(Collections.singletonList(new Item(2, "c")));
        assertThat(jdbc.queryForList("SELECT name FROM test_item ORDER BY id", String.class)).containsExactly("a", "c");
    }

    @Test
    void codeDictionaryLoadsAtStartUpAndRefreshes() {
        CacheClient cache = ctx.getBean(CacheClient.class);
        assertThat(cache.get("EXTESCAPE_TPT_SEX_1")).isEqualTo("male");
        assertThat(cache.get("EXTESCAPE_TPT_COLOR_R")).isEqualTo("red");

        QryEscapeAtomService service = ctx.getBean("qryEscapeAtomService", QryEscapeAtomService.class);
        assertThat(service.getCodeTitle("TPT_SEX", "2")).isEqualTo("female");
        // An unknown code gives null rather than an exception.
        assertThat(service.getCodeTitle("TPT_SEX", "9")).isNull();
        List<QryEscapeBO> list = service.listEscapeByParentCode("TPT_SEX");
        // Entries come back in code order, each carrying its group's description.
        assertThat(list).extracting(QryEscapeBO::getEscapeCode, QryEscapeBO::getEscapeValue, QryEscapeBO::getParentDesc)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("1", "male", "sex"),
                        org.assertj.core.groups.Tuple.tuple("2", "female", "sex"));
        assertThat(service.mapEscapeByParentCode("TPT_COLOR")).containsOnly(org.assertj.core.api.Assertions.entry("R", "red"));

        // Changing the table directly doesn't touch the cache; only refresh for the group reloads
        // it, after which the single lookup and the map both see MALE.
        jdbc.update("UPDATE escape_code SET code_title = 'MALE' WHERE parent_code = 'TPT_SEX' AND code = '1'");
        assertThat(service.getCodeTitle("TPT_SEX", "1")).isEqualTo("male");
        service.refresh("TPT_SEX");
        assertThat(service.getCodeTitle("TPT_SEX", "1")).isEqualTo("MALE");
        assertThat(service.mapEscapeByParentCode("TPT_SEX")).containsEntry("1", "MALE");
    }

    @Test
    void sequencesHandOutTheirIds() throws Exception {
        // A separate pool, closed at the end, is handed to the sequence classes directly, outside
        // Spring.
        try (DruidDataSource ds = new DruidDataSource()) {
            ds.setUrl(URL);
            ds.setUsername("root");
            ds.setPassword("");
            // Starting from current_value 5 with increment 1, the ids are 5, then 6, then 7, 8 and
            // 9 in one call, which leaves 10 stored.
            jdbc.update("INSERT INTO sequence (sequence_name, current_value, increment) VALUES ('tpt_seq', 5, 1)");
            com.mirezo.platform.db.sequence.OrderSequenceImpl seq = new com.mirezo.platform.db.sequence.OrderSequenceImpl("tpt_seq", ds);
            assertThat(seq.nextId()).isEqualTo(5);
            assertThat(seq.nextId()).isEqualTo(6);
            assertThat(seq.nextIds(3)).containsExactly(7, 8, 9);
            assertThat(jdbc.queryForObject("SELECT current_value FROM sequence WHERE sequence_name = 'tpt_seq'", Long.class)).isEqualTo(10);

            // An unknown name creates its row: the first id is 1 and the stored value becomes 2.
            assertThat(new com.mirezo.platform.db.sequence.OrderSequenceImpl("tpt_new", ds).nextId()).isEqualTo(1);
            assertThat(jdbc.queryForObject("SELECT current_value FROM sequence WHERE sequence_name = 'tpt_new'", Long.class)).isEqualTo(2);

            // This implementation adds the step before returning: 100 plus 10 gives 110, then 120,
            // and then 130, 140 and 150.
            jdbc.update("INSERT INTO ohaotian_order_sequence (name, current_value, step) VALUES ('tpt_step', 100, 10)");
            com.mirezo.platform.db.sequence.impl.OrderSequenceImpl step = new com.mirezo.platform.db.sequence.impl.OrderSequenceImpl("tpt_step", ds);
            assertThat(step.nextId()).isEqualTo(110);
            assertThat(step.nextId()).isEqualTo(120);
            assertThat(step.nextIds(3)).containsExactly(130, 140, 150);
            // Unlike the other class, this one doesn't create a missing row; it throws an error
            // that names the sequence.
            assertThatThrownBy(() -> new com.mirezo.platform.db.sequence.impl.OrderSequenceImpl("tpt_missing", ds).nextId())
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("tpt_missing");
        }
    }
}
