/*
 * Builds the Redis client beans from the spring.redis properties. jedisPoolConfig feeds
 * redisConnectionFactory, a standalone Jedis factory, and both templates share that factory, with
 * the links made by bean name through Qualifier. The whole class is skipped when a
 * JedisPoolConfig, RedisTemplate or StringRedisTemplate bean is already defined.
 */
package com.yh.zq.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

@Configuration
@RefreshScope
@ConditionalOnMissingBean({JedisPoolConfig.class, RedisTemplate.class, StringRedisTemplate.class})
public class CacheConfig {

    /**
     * 缓存 Redis配置
     */
    @Value("${spring.redis.host}")
    private String cacheRedisHost;
    // Host and port have no default and must be supplied; the other settings fall back to the
    // value after the colon.
    @Value("${spring.redis.port}")
    private Integer cacheRedisPort;
    // No default is given; the value is passed to the connection only when it is non-null.
    @Value("${spring.redis.password}")
    private String cacheRedisPassword;
    @Value("${spring.redis.database:0}")
    private Integer cacheRedisDatabase;
    // In milliseconds: the default 3000 becomes a 3-second connect timeout in
    // redisConnectionFactory.
    @Value("${spring.redis.connTimeout:3000}")
    private Integer cacheRedisConnTimeout;
    // By default the pool holds at most 500 connections and keeps between 5 and 10 idle.
    @Value("${spring.redis.jedis.pool.maxActive:500}")
    private Integer cacheRedisMaxActive;
    @Value("${spring.redis.jedis.pool.maxIdle:10}")
    private Integer cacheRedisMaxIdle;
    @Value("${spring.redis.jedis.pool.minIdle:5}")
    private Integer cacheRedisMinIdle;
    // Milliseconds a caller waits for a free pooled connection before failing; the default 5000
    // means 5 seconds.
    @Value("${spring.redis.jedis.pool.maxWait:5000}")
    private Long cacheRedisMaxWait;

    /**
     * 连接池配置信息
     * @return
     */
    @Bean(name = "jedisPoolConfig")
    public JedisPoolConfig jedisPoolConfig(){
        // Connections are checked when borrowed and tested while idle, but not when returned, so a
        // dead connection is caught when borrowed or while idle.
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // 连接池的最大数据库连接数
        poolConfig.setMaxTotal(cacheRedisMaxActive);
        // 最大空闲数
        poolConfig.setMaxIdle(cacheRedisMaxIdle);
        // 最大建立连接等待时间
        poolConfig.setMaxWaitMillis(cacheRedisMaxWait);
        // 最小空闲数
        poolConfig.setMinIdle(cacheRedisMinIdle);
        // 在获取连接的时候是否检查有效性
        poolConfig.setTestOnBorrow(true);
        // 在归还连接的时候是否检查有效性
        poolConfig.setTestOnReturn(false);
        // 在空闲时检查有效性
        poolConfig.setTestWhileIdle(true);
        return poolConfig;
    }

    /**
     * 创建 Redis 连接工厂
     * @param poolConfig 连接池配置信息
     * @return
     */
    @Bean(name = "redisConnectionFactory")
    public RedisConnectionFactory redisConnectionFactory(@Qualifier("jedisPoolConfig") JedisPoolConfig poolConfig){
        // 1. 创建 Redis 单机配置信息
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        redisStandaloneConfiguration.setHostName(cacheRedisHost);
        redisStandaloneConfiguration.setPort(cacheRedisPort);
        if(null!=cacheRedisPassword){
            redisStandaloneConfiguration.setPassword(cacheRedisPassword);
        }
        redisStandaloneConfiguration.setDatabase(cacheRedisDatabase);

        // 2. 创建 JedisClientConfiguration
        JedisClientConfiguration.JedisClientConfigurationBuilder jedisClientConfiguration =
                JedisClientConfiguration.builder();
        // Without usePooling the pool settings from jedisPoolConfig would not reach the client, so
        // both the timeout and the pool go into this builder.
        jedisClientConfiguration.connectTimeout(Duration.ofMillis(cacheRedisConnTimeout));
        jedisClientConfiguration.usePooling().poolConfig(poolConfig);

        // 3. 创建 JedisConnectionFactory
        return new JedisConnectionFactory(redisStandaloneConfiguration, jedisClientConfiguration.build());
    }

    // Primary makes this the bean injected for an unqualified RedisTemplate, ahead of
    // stringRedisTemplate, which is also a RedisTemplate.
    @Primary
    @Bean(name = "redisTemplate")
    public RedisTemplate<?,?> redisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory){
        Jackson2JsonRedisSerializer jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer(Object.class);
        ObjectMapper objectMapper = new ObjectMapper();
        // Fields of any visibility are serialized, and NON_FINAL default typing writes type
        // information for non-final values so they read back as their original classes rather than
        // as generic maps.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
        jackson2JsonRedisSerializer.setObjectMapper(objectMapper);
        RedisTemplate redisTemplate = new RedisTemplate();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Keys and hash keys are stored as plain strings; values and hash values are stored as
        // typed JSON by the serializer above.
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer);
        return redisTemplate;
    }

    @Bean
    public StringRedisTemplate stringRedisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory){
        // Uses the same pooled factory; keys and values stay plain strings through
        // StringRedisTemplate's own serializers.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(connectionFactory);
        return stringRedisTemplate;
    }

}
