/*
 * Checks that the RedisTemplate<String, Object> bean stores a map as JSON with type information
 * and reads back an equal map. It also checks that StringRedisTemplate sees the same key as raw
 * text and can overwrite it with a plain string.
 */
package com.yh.zq.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class CacheConfigTest {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void templatesRoundTripThroughRedis() {
        String key = "cache-config-test:" + UUID.randomUUID();
        Map<String, Object> value = new HashMap<>();
        value.put("id", 7);
        value.put("name", "order");
        try {
            redisTemplate.opsForValue().set(key, value);
            assertEquals(value, redisTemplate.opsForValue().get(key));
            String raw = stringRedisTemplate.opsForValue().get(key);
            // The raw text must be a JSON array whose first element is the class name and whose
            // second is the object, which is how typed values are distinguished on read.
            assertTrue(raw.startsWith("[\"java.util.HashMap\",{"), raw);
            stringRedisTemplate.opsForValue().set(key, "plain");
            assertEquals("plain", stringRedisTemplate.opsForValue().get(key));
        } finally {
            // Deleting in finally removes the key even when an assertion fails.
            stringRedisTemplate.delete(key);
        }
    }
}
