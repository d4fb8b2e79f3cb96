/*
 * Spring Boot test of @RedissionLockExt on a nested service imported as a bean. The annotated call
 * must return the method's value and let its exceptions through. While one call holds a key,
 * another call for the same key must fail without running, whether the key comes from the first
 * parameter or, with lockFiled = 1, the second. A shared list records every body run, so the test
 * can see when the holder has entered and count the runs.
 */
package com.yh.zq.Redission.lockAnnotation.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.yh.zq.Redission.lockAnnotation.annotations.RedissionLockExt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest
@Import(RedissionLockAspectTest.LockedService.class)
class RedissionLockAspectTest {

    public static class LockedService {
        /**
         * A thread-safe list, because the async holder adds to it while the test thread reads it.
         */
        static final List<String> ran = new CopyOnWriteArrayList<>();

        @RedissionLockExt(waitTime = 1)
        public String hold(String key, long millis) throws InterruptedException {
            ran.add(key);
            Thread.sleep(millis);
            return "ran " + key;
        }

        @RedissionLockExt(waitTime = 1, lockFiled = 1)
        public String holdSecond(long millis, String key) throws InterruptedException {
            return hold(key, millis);
        }
    }

    @Autowired
    private LockedService service;

    @Test
    void callReturnsTheMethodsValue() throws Exception {
        assertEquals("ran x", service.hold("x", 0));
        // A negative millis makes Thread.sleep throw IllegalArgumentException, and the test
        // expects it to reach the caller unchanged.
        assertThrows(IllegalArgumentException.class, () -> service.hold("x", -1));
    }

    @Test
    void callForAHeldKeyFailsWithoutRunningWhileOtherKeysRun() throws Exception {
        // Random suffixes keep keys unique across runs, so locks left behind by earlier runs
        // cannot interfere.
        String a = "A-" + UUID.randomUUID();
        String b = "B-" + UUID.randomUUID();
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
            try {
                return service.hold(a, 3000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the holder's body has started, meaning its lock is held. It also stops if
        // the future finished, so a failed holder cannot make this loop spin forever.
        while (!LockedService.ran.contains(a) && !first.isDone()) {
            Thread.sleep(10);
        }
        assertEquals("ran " + b, service.holdSecond(0, b));
        // With waitTime = 1, a second call for a key held for 3000 ms is expected to throw rather
        // than wait it out.
        assertThrows(Exception.class, () -> service.hold(a, 0));
        assertThrows(Exception.class, () -> service.holdSecond(0, a));
        assertEquals("ran " + a, first.get());
        // Exactly one run for a proves the rejected calls never ran the body.
        assertEquals(1, LockedService.ran.stream().filter(a::equals).count());
    }
}
