/*
 * Runs a caller's action only while it holds a Redis lock on a key, then releases the lock. The
 * tryLockAndRun overloads lock one key through the single client. The tryLockAndRuns overloads
 * take the same key on every client in the array and proceed only when all of them are held. The
 * Runnable forms report whether the action ran, and the Supplier forms wrap its result in a
 * LockRunResult or return the lock-failure result. The shorter overloads fill in a wait time of 0
 * and, when no TimeUnit is given, milliseconds.
 */
package com.yh.zq.config.Redission.bean;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式锁包装类
 */
public class RedisLock {

    private static final Logger log = LoggerFactory.getLogger(RedisLock.class);
    /**
     * Set only by the single-client constructor and used by the tryLockAndRun overloads.
     */
    private RedissonClient redissonClient;

    /**
     * Set only by the varargs constructor and used by the tryLockAndRuns overloads, which read
     * index 0 and so need at least one client.
     */
    private RedissonClient[] redissonClients;


    public RedisLock(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * When there is a single argument, Java picks the other constructor, because non-varargs
     * overloads are matched first.
     */
    public RedisLock(RedissonClient... redissonClients) {
        this.redissonClients = redissonClients;
    }

    /**
     * 获取多锁进行执行，都获取到才执行，执行完毕后释放所有锁
     *
     * @param key      多锁获取的key
     * @param waitTime 最长等待时间
     * @param expire   锁有效期
     * @param timeUnit 时间单位
     * @param action   执行
     * @return 是否获取到锁并执行
     */
    public boolean tryLockAndRuns(String key, long waitTime, long expire, TimeUnit timeUnit, Runnable action) {
        // There is one lock object per client, and every one of them is named by the same key.
        RLock[] rLocks = new RLock[redissonClients.length];
        for (int i = 0; i < redissonClients.length; i++) {
            rLocks[i] = redissonClients[i].getLock(key);
        }
        // The multi-lock is acquired only when every per-client lock is acquired, and unlocking it
        // releases all of them.
        RLock lock = redissonClients[0].getMultiLock(rLocks);
        try {
            // waitTime limits how long to keep trying. expire is the lease after which Redis frees
            // the lock even without an unlock, so an action that runs longer than expire is no
            // longer protected.
            if (lock.tryLock(waitTime, expire, timeUnit)) {
                try {
                    action.run();
                    return true;
                } finally {
                    try {
                        // An unlock failure, such as a lease that has already run out, is only
                        // logged. An exception thrown by the action still propagates after this
                        // finally block.
                        lock.unlock();
                    } catch (Exception e) {
                        log.error("unlock err,key:{}", key);
                    }
                }
            } else {
                return false;
            }

        } catch (InterruptedException e) {
            log.error("InterruptedException tryLockAndRun,key:{}", key, e);
            // The interrupt flag is restored so callers can still see the interruption, and the
            // method then reports false.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * 获取多锁进行执行，都获取到才执行，执行完毕后释放所有锁，带返回值
     *
     * @param key      多锁获取的key
     * @param waitTime 最长等待时间
     * @param expire   锁有效期
     * @param timeUnit 时间单位
     * @param action   执行
     * @return 执行结果，未获取到锁时为获取锁失败结果
     */
    public <R> LockRunResult<R> tryLockAndRuns(String key, long waitTime, long expire, TimeUnit timeUnit, Supplier<R> action) {
        // Locking works as in the Runnable variant above; only the handling of the result differs.
        RLock[] rLocks = new RLock[redissonClients.length];
        for (int i = 0; i < redissonClients.length; i++) {
            rLocks[i] = redissonClients[i].getLock(key);
        }
        RLock lock = redissonClients[0].getMultiLock(rLocks);
        try {
            if (lock.tryLock(waitTime, expire, timeUnit)) {
                LockRunResult<R> success;
                try {
                    success = LockRunResult.buildSuccess(action.get());
                }catch (Throwable e){
                    try {
                        lock.unlock();
                    } catch (Exception e2) {
                        log.error("unlock err,key:{}", key);
                    }
                    throw e;
                }
                // This is reached only when the action returned normally, and the result is kept
                // even if unlocking fails.
                try {
                    lock.unlock();
                } catch (Exception e2) {
                    log.error("unlock err,key:{}", key);
                }
                return success;
            } else {
                // Failing to get the lock within waitTime is logged and reported as the
                // lock-failure result, not as an exception.
                log.warn("tryLock not get Lock:{}", key);
                return LockRunResult.buildGetLockErr();
            }

        } catch (InterruptedException e) {
            log.error(String.format("InterruptedException tryLockAndRun,key:%s", key), e);
            Thread.currentThread().interrupt();
        }

        // This is reached only after an interruption while waiting for the lock.
        return LockRunResult.buildGetLockErr();
    }

    /**
     * 默认获取锁最大等待时间0，获取锁后执行并释放
     *
     * @param key      锁key
     * @param expire   过期时间
     * @param timeUnit 时间单位
     * @param action   执行
     * @return 是否获取到锁并执行
     */
    public boolean tryLockAndRun(String key, long expire, TimeUnit timeUnit, Runnable action) {
        // A wait time of 0 makes a single attempt, so if another holder has the key, false comes
        // back at once.
        return this.tryLockAndRun(key, 0, expire, timeUnit, action);
    }

    // 时间单位毫秒，获取锁最大等待时间0
    public boolean tryLockAndRun(String key, long expire, Runnable action) {
        // For example, tryLockAndRun("k", 3000, r) tries once and holds "k" for at most 3000 ms.
        return this.tryLockAndRun(key, 0, expire, TimeUnit.MILLISECONDS, action);
    }

    /**
     * 获取锁执行，自动解锁
     *
     * @param key      锁key
     * @param waitTime 最大等待获取锁时间
     * @param expire   过期时间
     * @param timeUnit 时间单位
     * @param action   执行动作
     * @return 是否获取到锁并执行
     */
    public boolean tryLockAndRun(String key, long waitTime, long expire, TimeUnit timeUnit, Runnable action) {
        // Callers that use the same key on the same Redis database contend for one lock.
        RLock lock = redissonClient.getLock(key);
        try {
            // The action runs only if the lock was obtained, and it runs while the lock is held.
            if (lock.tryLock(waitTime, expire, timeUnit)) {
                try {
                    action.run();
                    return true;
                } finally {
                    try {
                        // The failure is logged rather than thrown, so a true result still means
                        // the action ran.
                        lock.unlock();
                    } catch (Exception e) {
                        log.error("unlock err,key:{}", key);
                    }
                }
            } else {
                return false;
            }

        } catch (InterruptedException e) {
            log.error("InterruptedException tryLockAndRun,key:{}", key, e);
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * 默认获取锁最大等待时间0，获取锁后执行并释放,带返回
     *
     * @param key      锁key
     * @param expire   过期时间
     * @param timeUnit 时间单位
     * @param action   执行
     * @return 执行结果，未获取到锁时为获取锁失败结果
     */
    public <R> LockRunResult<R> tryLockAndRun(String key, long expire, TimeUnit timeUnit, Supplier<R> action) {

        // This makes a single attempt, as the Runnable overload does.
        return this.tryLockAndRun(key, 0, expire, timeUnit, action);
    }

    // 时间单位毫秒，获取锁最大等待时间0，带返回
    public <R> LockRunResult<R> tryLockAndRun(String key, long expire, Supplier<R> action) {

        // expire is read as milliseconds.
        return this.tryLockAndRun(key, 0, expire, TimeUnit.MILLISECONDS, action);
    }

    /**
     * 获取锁执行，自动解锁,带返回
     *
     * @param key      锁key
     * @param waitTime 最大等待获取锁时间
     * @param expire   过期时间
     * @param timeUnit 时间单位
     * @param action   执行动作
     * @return 执行结果，未获取到锁时为获取锁失败结果
     */
    public <R> LockRunResult<R> tryLockAndRun(String key, long waitTime, long expire, TimeUnit timeUnit, Supplier<R> action) {
        RLock lock = redissonClient.getLock(key);
        try {
            if (lock.tryLock(waitTime, expire, timeUnit)) {
                LockRunResult<R> success;
                try {
                    // The supplier's value is wrapped only after the supplier returns normally.
                    success = LockRunResult.buildSuccess(action.get());
                }catch (Throwable e){
                    try {
                        lock.unlock();
                    } catch (Exception e2) {
                        log.error("unlock err,key:{}", key);
                    }
                    // The exception is rethrown after unlocking, so callers see the action's own
                    // exception instead of a lock-failure result.
                    throw e;
                }
                try {
                    lock.unlock();
                } catch (Exception e2) {
                    log.error("unlock err,key:{}", key);
                }
                return success;
            } else {
                log.warn("tryLock not get Lock:{}", key);
                return LockRunResult.buildGetLockErr();
            }

        } catch (InterruptedException e) {
            log.error(String.format("InterruptedException tryLockAndRun,key:%s", key), e);
            Thread.currentThread().interrupt();
        }
        // An interruption while waiting gives the same lock-failure result as a timeout, with the
        // interrupt flag set again.
        return LockRunResult.buildGetLockErr();
    }
}
