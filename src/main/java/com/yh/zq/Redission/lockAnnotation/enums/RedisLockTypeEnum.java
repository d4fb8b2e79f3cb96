package com.yh.zq.Redission.lockAnnotation.enums;

/**
 * @Description: 将被上锁的业务类型，各类型的锁 key 互不冲突
 */
public enum RedisLockTypeEnum {
    DEFAULT("DEFAULT_LOCK:");

    /**
     * 锁 key 的前缀
     */
    private final String prefix;

    RedisLockTypeEnum(String prefix) {
        this.prefix = prefix;
    }

    /**
     * 生成业务锁 key
     * @param key 方法的指定参数
     * @return 类型前缀 + key
     */
    public String getUniqueKey(String key) {
        return prefix + key;
    }
}
