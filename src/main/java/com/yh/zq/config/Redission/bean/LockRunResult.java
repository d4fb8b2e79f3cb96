/*
 * Immutable outcome of running an action under a lock. The private constructor leaves the two
 * factories as the only way to build one, so an acquired lock pairs with the action's result and a
 * missed lock pairs with null.
 */
package com.yh.zq.config.Redission.bean;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 锁内执行结果
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LockRunResult<R> {
    /**
     * 是否获取到锁并执行
     */
    private final boolean lockAcquired;
    /**
     * 执行结果，未获取到锁时为 null
     */
    private final R result;

    public static <R> LockRunResult<R> buildSuccess(R result) {
        return new LockRunResult<>(true, result);
    }

    public static <R> LockRunResult<R> buildGetLockErr() {
        return new LockRunResult<>(false, null);
    }
}
