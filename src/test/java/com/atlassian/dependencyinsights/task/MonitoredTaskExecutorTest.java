/*
 * Checks MonitoredTaskExecutor, which runs one MonitoredTask at a time and tracks its TaskStatus
 * through a refused second start, a cancel, a cancel racing a progress save, and a failure. Two
 * latches pace each task: the task counts down reported after its first update, then blocks on
 * release until the test or stop() lets it go. Status texts are compared as message keys, since
 * the resolver gets empty Properties.
 */
package com.atlassian.dependencyinsights.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.host.StandInCacheManager;
import standin.host.StandInI18nResolver;

class MonitoredTaskExecutorTest {
    private final MonitoredTaskExecutor executor =
            new MonitoredTaskExecutor(new StandInCacheManager(), new StandInI18nResolver(new Properties()));
    private final CountDownLatch reported = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Releases any task still parked on the latch before closing the executor.
     */
    @AfterEach
    void stop() {
        release.countDown();
        executor.close();
    }

    @Test
    void aSecondStartIsRefusedWhileOneRunsAndACancelKeepsThePercentage() throws Exception {
        // The task blocks at 40% until released, then reports 90 after the test has canceled it.
        final TaskStatus started = executor.start(progress -> {
            progress.update(40, "working");
            reported.countDown();
            release.await();
            progress.update(90, "ignored after the cancel");
        });
        reported.await();
        // A start while the first task is still parked is refused with the already-running key.
        assertEquals("dependency.insights.task.already.running",
                assertThrows(IllegalStateException.class, () -> executor.start(progress -> {})).getMessage());

        final TaskStatus canceled = executor.cancel(started.id);
        // The cancel answer keeps the 40 reported so far, marks the status canceled and carries
        // the canceled message key.
        assertEquals("40:true:true:dependency.insights.task.canceled", describe(canceled));
        release.countDown();
        // The final status is the last percentage the task reported, not 100.
        assertTrue(await(status -> status.progressPercentage == 90).canceled);
    }

    @Test
    void aCancelBetweenTheCheckAndTheSaveOfAnUpdateStaysCanceled() throws Exception {
        // A real store named race, wrapped so that the first cancel check can be interrupted.
        final ClusteredTaskStore stored = new ClusteredTaskStore(new StandInCacheManager(), "race");
        final AtomicBoolean first = new AtomicBoolean(true);
        // One-element arrays let the anonymous store and the lambda reach the thread and the
        // executor, which are created later.
        final Thread[] canceling = new Thread[1];
        final MonitoredTaskExecutor[] racing = new MonitoredTaskExecutor[1];
        racing[0] = new MonitoredTaskExecutor(new TaskStore() {
            @Override
            public void save(TaskStatus status) {
                stored.save(status);
            }

            @Override
            public TaskStatus latest() {
                return stored.latest();
            }

            @Override
            public void requestCancel(String taskId) {
                stored.requestCancel(taskId);
            }

            @Override
            public boolean isCancelRequested(String taskId) {
                // The answer is read before the cancel runs, so this check says "not canceled"
                // even though a cancel is saved before the update goes on.
                final boolean requested = stored.isCancelRequested(taskId);
                // The first check is the update's: a cancel arrives right after it.
                if (first.getAndSet(false)) {
                    canceling[0] = new Thread(() -> racing[0].cancel(taskId));
                    canceling[0].start();
                    try {
                        // Waits at most 500 ms, so the update resumes even if the cancel has not
                        // returned.
                        canceling[0].join(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return requested;
            }
        }, new StandInI18nResolver(new Properties()));
        try {
            racing[0].start(progress -> {
                progress.update(40, "working");
                reported.countDown();
                release.await();
            });
            reported.await();
            // Joins the cancel thread so that its work is done before the status is read.
            canceling[0].join();
            // The update that continued after the cancel must not clear the canceled flag or
            // message.
            assertEquals("40:true:true:dependency.insights.task.canceled", describe(racing[0].last()));
        } finally {
            release.countDown();
            racing[0].close();
        }
    }

    @Test
    void aFailureKeepsItsMessageAndAnOtherKindUsesTheGenericTexts() throws Exception {
        // The task reports 30% then throws; its kind selects the generic texts.
        final TaskStatus started = executor.start(new MonitoredTask() {
            @Override
            public void run(Progress progress) {
                progress.update(30, "halfway");
                throw new IllegalStateException("disk full");
            }

            @Override
            public TaskKind kind() {
                return TaskKind.REAPPLY_THRESHOLDS;
            }
        });
        // Waits for this task's id with available set, so an earlier status cannot match.
        final TaskStatus failed = await(status -> status.id.equals(started.id) && status.available);
        // A failure ends at 100 and not canceled, with the generic failed key, while the exception
        // text goes to error.
        assertEquals("100:true:false:dependency.insights.task.generic.failed", describe(failed));
        assertEquals("disk full", failed.error);
        // An id that is not the current task's gives null.
        assertNull(executor.cancel("another id"));
    }

    private TaskStatus await(Predicate<TaskStatus> done) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart (about 4 seconds), before failing.
        for (int attempt = 0; attempt < 200; attempt++) {
            final TaskStatus last = executor.last();
            if (done.test(last)) {
                return last;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The task did not finish");
    }

    private static String describe(TaskStatus status) {
        // Joins percentage, available, canceled and message into one string, for example
        // 40:true:true: followed by the message key.
        return status.progressPercentage + ":" + status.available + ":" + status.canceled + ":" + status.progressMessage;
    }
}
