/*
 * Starts the test application together with a configuration that defines its own RedissonClient.
 * It then checks that the library's configuration backs off: the application's client is the only
 * RedissonClient bean, and no RedisLock bean is created. The context is built by hand, so it is
 * separate from the shared Spring Boot test context.
 */
package com.yh.zq.config.Redission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yh.zq.TestApplication;
import com.yh.zq.config.Redission.bean.RedisLock;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class DistributeLockConfigTest {

    @Configuration
    static class OwnClient {
        /**
         * shutdown runs when the context closes, stopping the client's connections and threads.
         */
        @Bean(destroyMethod = "shutdown")
        public RedissonClient ownClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
            Config config = new Config();
            // The address comes from the spring.redis properties, so this client reaches the same
            // server as the other tests.
            config.useSingleServer().setAddress("redis://" + host + ":" + port);
            return Redisson.create(config);
        }
    }

    @Test
    void backsOffWhenTheAppHasARedissonClient() {
        try (ConfigurableApplicationContext context =
                     new SpringApplicationBuilder(OwnClient.class, TestApplication.class).run()) {
            // The bean name comes from the factory method's name, so "ownClient" being the only
            // entry shows no second client was registered.
            assertEquals(Collections.singleton("ownClient"), context.getBeansOfType(RedissonClient.class).keySet());
            assertTrue(context.getBeansOfType(RedisLock.class).isEmpty());
        }
    }
}
