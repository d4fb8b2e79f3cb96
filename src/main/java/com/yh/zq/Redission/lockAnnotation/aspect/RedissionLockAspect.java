/*
 * Wraps each method carrying RedissionLockExt in a Redisson distributed lock. around resolves the
 * annotated method on the target object and turns the chosen argument into a lock name through the
 * annotation's business type. It then waits for the lock for up to waitTime seconds, runs the
 * method, and tries to unlock afterwards. Calls with the same argument value and type share one
 * lock, while different values lock independently.
 */
package com.yh.zq.Redission.lockAnnotation.aspect;

import com.yh.zq.Redission.lockAnnotation.annotations.RedissionLockExt;
import com.yh.zq.Redission.lockAnnotation.enums.RedisLockTypeEnum;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * @Description: Redisson 分布式锁的 额外扩展切片
 */
@Slf4j
@Configuration
@EnableAspectJAutoProxy
@Aspect
public class RedissionLockAspect {

    /**
     * Injected by the container; each lock name built in around is resolved against this client.
     */
    @Resource
    private RedissonClient redissonClient;

    @Pointcut("@annotation(com.yh.zq.Redission.lockAnnotation.annotations.RedissionLockExt)")
    public void redissionLockPC(){}

    @Around("redissionLockPC()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        // Looks the method up on the target's own class by name and parameter types, so the
        // annotation is read from the concrete implementation.
        Method method = this.resolveMethod(pjp);
        RedissionLockExt annotation = method.getAnnotation(RedissionLockExt.class);
        RedisLockTypeEnum typeEnum = annotation.typeEnum();
        // The argument at index lockFiled becomes the key through toString, e.g. lockFiled 0 on a
        // call with args ("A1", 5) gives "A1", which getUniqueKey then combines with the type; an
        // index beyond the argument count throws before any lock is taken.
        Object[] params = pjp.getArgs();
        log.info("method {} params is {}",method.getName(),Arrays.asList(params));
        // 方法的指定参数
        String redisKey = params[annotation.lockFiled()].toString();
        // 生成业务锁 key
        String businessKey = typeEnum.getUniqueKey(redisKey);
        long waitTime = annotation.waitTime();
        // With the default of -1, Redisson sets no fixed expiry and keeps renewing the lock while
        // the holder is alive, until unlock.
        long lockTime = annotation.lockTime();
        Object result = null;
        RLock lock = redissonClient.getLock(businessKey);
        try {
            // Returns false if no lock was obtained within waitTime seconds; that case becomes an
            // exception, so the method does not run without the lock.
            boolean isSuccess = lock.tryLock(waitTime, lockTime, TimeUnit.SECONDS);
            if (!isSuccess) {
                throw new Exception("You can't do it，because another has get the lock =-=");
            }
            // 执行方法
            result = pjp.proceed();
        } catch (InterruptedException e) {
            // An interrupt during the wait is logged and rethrown as a plain Exception, so callers
            // do not see the InterruptedException type.
            log.error("Interrupt exception, rollback transaction", e);
            throw new Exception("Interrupt exception, please send request again");
        } catch (Exception e){
            // Other Exceptions, including the lock-busy one above and those thrown by the method
            // itself, are logged and rethrown unchanged.
            log.error("has some error, please check again", e);
            throw e;
        } finally {
            // 释放锁
            try {
                // Also runs when tryLock failed; the unlock error Redisson then raises is only
                // logged, so it cannot replace the method's result or exception.
                lock.unlock();
            }catch (Exception e){
                log.error("unlock err,key:{}",businessKey);
            }
            log.info("release the lock, businessKey is [" + businessKey + "]");
        }
        return result;
    }

    /**
     * 获取AOP的接入方法
     * @param pjp
     * @return method
     */
    private Method resolveMethod(ProceedingJoinPoint pjp) {
        // Returns null if the target class has no public method with this name and parameter
        // types; the lookup failure is logged at info level.
        Object target = pjp.getTarget();
        String methodName = pjp.getSignature().getName();
        Class<?>[] parameterTypes = ((MethodSignature) pjp.getSignature()).getMethod().getParameterTypes();
        Method m = null;
        try {
            m = target.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            log.info("aspect get method exception", e);
        }
        return m;
    }
}
