/*
 * Starts a Spring Boot context that scans com.yh.zq and, for each non-option command-line
 * argument, exercises three features in turn. It writes a small map to Redis through the
 * redisTemplate bean and reads it back. It runs a supplier under a RedisLock keyed by the
 * argument. It calls a service method marked with @RedissionLockExt. The context is closed when
 * main returns.
 */
package com.yh.zq.example;

import com.yh.zq.Redission.lockAnnotation.annotations.RedissionLockExt;
import com.yh.zq.config.Redission.bean.LockRunResult;
import com.yh.zq.config.Redission.bean.RedisLock;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 示例应用：扫描 com.yh.zq，对每个参数使用缓存模板、RedisLock 与 @RedissionLockExt
 */
@SpringBootApplication(scanBasePackages = "com.yh.zq")
public class ExampleApplication {

    @Service
    public static class OrderService {
        @RedissionLockExt(waitTime = 1)
        public String handle(String orderNo) {
            return "handled " + orderNo;
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // try-with-resources closes the context after the loop, so the program exits once every
        // argument is handled instead of staying up.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // The bean is looked up by name with the raw RedisTemplate class, which is why the
            // unchecked warning is suppressed on main.
            RedisTemplate<String, Object> redisTemplate = context.getBean("redisTemplate", RedisTemplate.class);
            RedisLock redisLock = context.getBean(RedisLock.class);
            OrderService orderService = context.getBean(OrderService.class);
            // Only non-option arguments are used; running with "--debug A1" processes just "A1".
            for (String arg : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
                Map<String, Object> order = new HashMap<>();
                order.put("orderNo", arg);
                order.put("length", arg.length());
                redisTemplate.opsForValue().set("example:" + arg, order);
                System.out.println("redisTemplate read back: " + redisTemplate.opsForValue().get("example:" + arg));
                // The lock key "example-lock:" + arg is kept apart from the cached value's key
                // "example:" + arg.
                LockRunResult<String> result = redisLock.tryLockAndRun("example-lock:" + arg, 5000, () -> "work done for " + arg);
                System.out.println("redisLock: lockAcquired=" + result.isLockAcquired() + ", result=" + result.getResult());
                System.out.println("@RedissionLockExt: " + orderService.handle(arg));
            }
        }
    }
}
