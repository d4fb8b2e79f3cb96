/*
 * Builds the Redisson client that distributed locking uses, from the spring.redis host, port,
 * password and database settings, and wraps that client in a RedisLock bean. The configuration is
 * skipped when another RedissonClient bean already exists, and the client is shut down with the
 * context.
 */
package com.yh.zq.config.Redission;

import com.yh.zq.config.Redission.bean.RedisLock;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@RefreshScope
/**
 * 分布式锁配置
 */
@ConditionalOnMissingBean(RedissonClient.class)
public class  DistributeLockConfig {

    @Value("${spring.redis.host}")
    private String cacheRedisHost;
    @Value("${spring.redis.port}")
    private Integer cacheRedisPort;
    @Value("${spring.redis.password}")
    private String cacheRedisPassword;
    /**
     * The database index falls back to 0 when the property is absent.
     */
    @Value("${spring.redis.database:0}")
    private Integer cacheRedisDatabase;

    @Primary
    @Bean(destroyMethod = "shutdown" , name = "redissonClient")
    public RedissonClient redissonClient() {
        Config config = new Config();
        config.setCodec(new JsonJacksonCodec());
        config.useSingleServer().setAddress("redis://" + cacheRedisHost + ":" + cacheRedisPort);
        // A null or empty password leaves authentication unset.
        if (cacheRedisPassword != null && !cacheRedisPassword.equals("")) {
            config.useSingleServer().setPassword(cacheRedisPassword);
        }
        config.useSingleServer().setDatabase(cacheRedisDatabase);
        config.useSingleServer().setClientName("redissonClient");
        // At least one idle connection is kept in the pool.
        config.useSingleServer().setConnectionMinimumIdleSize(1);
        return Redisson.create(config);
    }
    /**
     * This uses the single-client constructor, so the bean's tryLockAndRun methods lock through
     * the client above.
     */
    @Bean
    public RedisLock redisLock(@Qualifier("redissonClient")  RedissonClient redissonClient) {
        return  new RedisLock(redissonClient);
    }
}
