/*
 * Exercises RedisLock against a live Redis. The Runnable form reports whether it ran, and the
 * Supplier form returns a LockRunResult. Both skip the action while another thread holds the key.
 * An exception from the action reaches the caller and leaves the key unlocked. The multi-client
 * tryLockAndRuns runs only when the key is free on every client. Each test gets a fresh random key
 * and run counter.
 */
package com.yh.zq.config.Redission.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RedisLockTest {

    @Autowired
    private RedisLock redisLock;
    @Autowired
    private RedissonClient redissonClient;
    @Value("${spring.redis.host}")
    private String host;
    @Value("${spring.redis.port}")
    private int port;

    /**
     * JUnit creates a new instance for each test method by default, so key and runs start fresh in
     * every test.
     */
    private final String key = "redis-lock-test:" + UUID.randomUUID();
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * Takes the key on the client from another thread, so the test's thread does not own it.
     */
    private RLock holdElsewhere(RedissonClient client) throws InterruptedException {
        // Redisson locks are reentrant per thread, so taking the lock on the test's own thread
        // would not block the code under test.
        RLock lock = client.getLock(key);
        Thread holder = new Thread(() -> lock.lock(30, TimeUnit.SECONDS));
        holder.start();
        // Joining guarantees the lock is held before returning. The 30-second lease frees it even
        // if the test dies before unlocking.
        holder.join();
        return lock;
    }

    @Test
    void runnableRunsOnlyWhenTheKeyIsFree() throws Exception {
        // The key is free here, so the action runs and runs becomes 1.
        assertTrue(redisLock.tryLockAndRun(key, 5000, () -> { runs.incrementAndGet(); }));
        RLock held = holdElsewhere(redissonClient);
        try {
            assertFalse(redisLock.tryLockAndRun(key, 5000, () -> { runs.incrementAndGet(); }));
        } finally {
            // forceUnlock releases the lock whatever its owner, which is needed because the holder
            // thread has already ended.
            held.forceUnlock();
        }
        // A count of 1 shows the call made while the key was held elsewhere never ran.
        assertEquals(1, runs.get());
    }

    @Test
    void supplierGivesItsValueOrTheLockFailure() throws Exception {
        LockRunResult<String> success = redisLock.tryLockAndRun(key, 5000, () -> "value");
        assertTrue(success.isLockAcquired());
        assertEquals("value", success.getResult());
        RLock held = holdElsewhere(redissonClient);
        try {
            LockRunResult<String> failure = redisLock.tryLockAndRun(key, 5000, () -> "value");
            assertFalse(failure.isLockAcquired());
            assertNull(failure.getResult());
        } finally {
            held.forceUnlock();
        }
        // The cast selects the Supplier overload; a lambda that only throws would also fit
        // Runnable.
        assertThrows(IllegalStateException.class, () -> redisLock.tryLockAndRun(key, 5000,
                (Supplier<String>) () -> { throw new IllegalStateException("action failed"); }));
        // The lock must be released even though the action threw.
        assertFalse(redissonClient.getLock(key).isLocked());
    }

    @Test
    void multiLockRunsOnlyWhenTheKeyIsFreeOnEveryClient() throws Exception {
        // Two clients on the same server but databases 0 and 1 give two independent copies of the
        // key.
        RedissonClient first = client(0);
        RedissonClient second = client(1);
        try {
            RedisLock redisLocks = new RedisLock(first, second);
            assertTrue(redisLocks.tryLockAndRuns(key, 0, 5, TimeUnit.SECONDS, () -> { runs.incrementAndGet(); }));
            assertEquals("value", redisLocks.tryLockAndRuns(key, 0, 5, TimeUnit.SECONDS, () -> "value").getResult());
            // The key is held only through the second client; the first stays free, yet both calls
            // below must fail.
            RLock held = holdElsewhere(second);
            try {
                assertFalse(redisLocks.tryLockAndRuns(key, 0, 5, TimeUnit.SECONDS, () -> { runs.incrementAndGet(); }));
                assertFalse(redisLocks.tryLockAndRuns(key, 0, 5, TimeUnit.SECONDS, () -> "value").isLockAcquired());
            } finally {
                held.forceUnlock();
            }
            // Only the first Runnable call ran, so the count stays at 1.
            assertEquals(1, runs.get());
        } finally {
            // These clients were created by hand rather than as beans, so they must be shut down
            // here.
            first.shutdown();
            second.shutdown();
        }
    }

    private RedissonClient client(int database) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port).setDatabase(database);
        return Redisson.create(config);
    }
}
