package com.yh.zq.Redission.lockAnnotation.annotations;

import com.yh.zq.Redission.lockAnnotation.enums.RedisLockTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: Redisson 锁
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedissionLockExt {
    /**
     * 方法入参第几个参数作为key的一部分
     * 默认第一个
     */
    int lockFiled() default  0;
    /**
     * 等待获取锁的时间
     * 默认：30秒
     */
    long waitTime() default 30;
    /**
     * 将被上锁的业务类型
     */
    RedisLockTypeEnum typeEnum() default RedisLockTypeEnum.DEFAULT;
    /**
     * 锁定时间
     */
    long lockTime() default -1L;
}
