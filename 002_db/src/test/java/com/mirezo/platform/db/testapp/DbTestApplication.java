package com.mirezo.platform.db.testapp;

import com.mirezo.platform.db.config.DbAutoConfiguration;
import com.mirezo.platform.redis.config.RedisAutoConfiguration;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * A caller's application: its own mapper and service, with the DB and Redis modules.
 */
@SpringBootApplication
@Import({RedisAutoConfiguration.class, DbAutoConfiguration.class})
public class DbTestApplication {

    // Row type for test_item. Lombok supplies the getters, setters and both constructors that the
    // mapper and tests use.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private Integer id;
        private String name;
    }
}
