// 替身：af-v4 redis 模块的缓存与分布式锁，保存在本进程内
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

@Component
public class RedisService {

    private record Entry(Object value, long expireAt) {
    }

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public Object get(String key) {
        Entry entry = cache.get(key);
        return entry == null || entry.expireAt() < System.currentTimeMillis() ? null : entry.value();
    }

    /**
     * @param time 存活时间（秒）
     */
    public void set(String key, Object value, long time) {
        cache.put(key, new Entry(value, System.currentTimeMillis() + time * 1000));
    }

    /**
     * 加锁执行，最多等待 waitTime 秒
     */
    public void lock(String key, long waitTime, long leaseTime, Runnable runnable) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            if (!lock.tryLock(waitTime, TimeUnit.SECONDS)) {
                throw new ServiceException("获取锁超时: " + key);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("获取锁被中断: " + key);
        }
        try {
            runnable.run();
        } finally {
            lock.unlock();
        }
    }
}
