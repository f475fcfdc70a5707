/*
 * Runs a single shared download queue. The task list, guarded by the instance lock, keeps every
 * task in the order it was added. scheduleTask moves waiting tasks to running and gives each its
 * own Worker thread, with at most MAX_RUNNING at once. When a worker ends, onWorkerDone saves and
 * reports the task and calls scheduleTask again, so once started the queue drains without further
 * calls. Each change is saved one task at a time, and shutdown saves them all. Observers are told
 * on the main thread and filtered by the status bits of their filter tasks.
 */
package com.torsaza.framework.os.android.net.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载服务：维护下载任务队列，按顺序（最多同时 MAX_RUNNING 个）用 HTTP 下载，
 * 任务保存在 StorageService 的任务表中，状态和进度在主线程上通知观察者。
 * 未下完的文件先写成 "保存路径.part"，完成后改名；再次下载时按已下的长度续传。
 */
public class DownloadService {

    private static final String TAG = "DownloadService";

    /** 同时下载的任务数 */
    public static final int MAX_RUNNING = 2;

    private static final int TIMEOUT = 30 * 1000;
    private static final String PART_SUFFIX = ".part";
    // 进度通知的最短间隔
    private static final long PROGRESS_INTERVAL = 300;

    /**
     * Set only by startService and cleared by stopService, both under the class lock.
     */
    private static DownloadService service;

    /**
     * Guarded by this. Completed and failed tasks stay in the list until addTask replaces them
     * with one for the same address or path.
     */
    private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * Copy-on-write so the worker and main threads can loop over observers while others are added
     * or removed.
     */
    private final List<IDownloadTaskObserver> observers = new CopyOnWriteArrayList<IDownloadTaskObserver>();
    /**
     * All observer calls go through this handler, so they always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Workers still running; its size is what scheduleTask checks against MAX_RUNNING, and
     * onWorkerDone removes each entry.
     */
    private final List<Worker> workers = new ArrayList<Worker>();
    /**
     * Set by shutdown; afterwards addTask and scheduleTask refuse work, and stopService also drops
     * the instance, so a new one must be started.
     */
    private boolean stopped;

    private DownloadService() {
    }

    /**
     * 启动服务，读入保存的任务。上次停止时正在下载的任务改回等待，下次 scheduleTask 时续传。
     */
    public static synchronized void startService(Context context) {
        // A second call keeps the existing instance and its tasks.
        if (service != null) {
            return;
        }
        DownloadService s = new DownloadService();
        StorageService storage = StorageService.instance();
        if (storage != null) {
            List<DownloadTask> saved = new ArrayList<DownloadTask>();
            try {
                // A load failure is only logged, and the service starts anyway.
                storage.loadAllTask(saved);
            } catch (Exception e) {
                MLog.d(TAG, "load tasks failed: " + e);
            }
            for (DownloadTask t : saved) {
                // No thread survives a restart, so a RUNNING task would never be picked up again;
                // WAIT lets scheduleTask resume it from its .part file.
                if (t.status == TaskState.TASK_STATE_RUNNING) {
                    t.status = TaskState.TASK_STATE_WAIT;
                }
                s.tasks.add(t);
            }
        }
        service = s;
    }

    /**
     * 停止服务：中止正在进行的下载（改回等待），保存全部任务
     */
    public static void stopService() {
        DownloadService s;
        // The instance is swapped under the class lock, and shutdown runs outside it so callers of
        // instance() do not wait through the worker joins.
        synchronized (DownloadService.class) {
            s = service;
            service = null;
        }
        if (s != null) {
            s.shutdown();
        }
    }

    /**
     * 服务实例，还没有启动时先启动
     */
    public static synchronized DownloadService instance() {
        if (service == null) {
            // startService does not use its context, so null is accepted here.
            startService(null);
        }
        return service;
    }

    public void addObserver(IDownloadTaskObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IDownloadTaskObserver observer) {
        observers.remove(observer);
    }

    /**
     * 加入任务，状态为等待，并保存。
     *
     * @return false：任务无效（没有地址或保存路径），或同一地址、同一保存路径的任务正在等待或下载
     */
    public boolean addTask(DownloadTask task) {
        if (task == null || task.url == null || task.url.length() == 0 || task.savePath == null
                || task.savePath.length() == 0) {
            return false;
        }
        DownloadTask old = null;
        DownloadTaskData oldData = null;
        synchronized (this) {
            if (stopped) {
                return false;
            }
            for (DownloadTask t : tasks) {
                // A task matches by the same object, the same address or the same path. A
                // completed or failed match is replaced, e.g. a finished download of the same URL
                // is removed and re-added as waiting; a waiting or running match makes the call
                // return false.
                if (t == task || task.url.equals(t.url) || task.savePath.equals(t.savePath)) {
                    if (t.status == TaskState.TASK_STATE_COMPLETE || t.status == TaskState.TASK_STATE_ERROR) {
                        old = t;
                        break;
                    }
                    return false;
                }
            }
            if (old != null) {
                // Snapshot taken before removal so the REMOVED notice carries the task's last
                // status.
                oldData = new DownloadTaskData(old);
                tasks.remove(old);
            }
            task.status = TaskState.TASK_STATE_WAIT;
            task.errCode = 0;
            tasks.add(task);
        }
        // Storage and notifications happen outside the lock.
        if (old != null) {
            removeSaved(old);
            notifyObservers(DownloadTaskData.OP_REMOVED, oldData);
        }
        // The task is only queued; it starts on the next scheduleTask.
        save(task);
        notifyObservers(DownloadTaskData.OP_INSERTED, new DownloadTaskData(task));
        return true;
    }

    /**
     * 开始等待中的任务（按加入顺序），同时下载的不超过 MAX_RUNNING 个
     */
    public void scheduleTask() {
        List<Worker> started = new ArrayList<Worker>();
        synchronized (this) {
            if (stopped) {
                return;
            }
            for (DownloadTask t : tasks) {
                // Counts workers left from earlier calls too, e.g. with one running and three
                // waiting only the first waiting task starts.
                if (workers.size() >= MAX_RUNNING) {
                    break;
                }
                if (t.status == TaskState.TASK_STATE_WAIT) {
                    // The status is changed under the lock so a concurrent scheduleTask cannot
                    // start the same task twice.
                    t.status = TaskState.TASK_STATE_RUNNING;
                    Worker w = new Worker(t);
                    workers.add(w);
                    started.add(w);
                }
            }
        }
        // 先保存、通知“开始下载”，再启动线程，免得线程已结束后又报出旧状态
        for (Worker w : started) {
            save(w.task);
            // Passing WAIT as the old state makes observers see the move into RUNNING.
            changeState(w.task, TaskState.TASK_STATE_WAIT);
            // shutdown may have cancelled the worker between the lock release and here.
            if (!w.cancelled) {
                w.start();
            }
        }
    }

    private void shutdown() {
        List<Worker> running;
        List<DownloadTask> all;
        synchronized (this) {
            // Set first so scheduleTask, called from onWorkerDone, starts no replacement workers.
            stopped = true;
            running = new ArrayList<Worker>(workers);
            for (Worker w : running) {
                // The cancelled flag is what the copy loop checks between buffers; the interrupt
                // is sent as well.
                w.cancelled = true;
                w.interrupt();
            }
        }
        for (Worker w : running) {
            try {
                // Waits up to 2 seconds per worker; a worker still running after that is left, and
                // its task is reset to WAIT below anyway.
                w.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (this) {
            for (DownloadTask t : tasks) {
                // Running tasks are saved as WAIT so the next startService resumes them.
                if (t.status == TaskState.TASK_STATE_RUNNING) {
                    t.status = TaskState.TASK_STATE_WAIT;
                }
            }
            all = new ArrayList<DownloadTask>(tasks);
        }
        StorageService storage = StorageService.instance();
        if (storage != null) {
            try {
                storage.saveAllTask(all);
            } catch (Exception e) {
                MLog.d(TAG, "save tasks failed: " + e);
            }
        }
    }

    // 下载线程结束（完成、出错或中止）
    private void onWorkerDone(Worker w, int oldState) {
        DownloadTask t = w.task;
        synchronized (this) {
            workers.remove(w);
        }
        // Cancelled workers come from shutdown, which saves all tasks itself, so no save or notice
        // is sent here.
        if (w.cancelled) {
            return;
        }
        save(t);
        changeState(t, oldState);
        // OP_COMPLETED is sent in addition to the state-change notice.
        if (t.status == TaskState.TASK_STATE_COMPLETE) {
            notifyObservers(DownloadTaskData.OP_COMPLETED, new DownloadTaskData(t));
        }
        // Fills the slot this worker freed.
        scheduleTask();
    }

    // 状态改变：进入观察者关心的状态为 INSERTED，离开为 REMOVED，仍在其中为 UPDATED
    private void changeState(DownloadTask t, int oldState) {
        // One snapshot is shared by every observer, so all of them see the same values.
        final DownloadTaskData data = new DownloadTaskData(t);
        final int newState = t.status;
        for (final IDownloadTaskObserver o : observers) {
            // For an observer filtering on RUNNING, RUNNING to COMPLETE gives REMOVED and a
            // progress update (RUNNING to RUNNING) gives UPDATED; an observer with no filter gets
            // UPDATED for every change.
            boolean wasIn = matches(o, oldState);
            boolean isIn = matches(o, newState);
            final int op;
            if (isIn && !wasIn) {
                op = DownloadTaskData.OP_INSERTED;
            } else if (!isIn && wasIn) {
                op = DownloadTaskData.OP_REMOVED;
            } else if (isIn) {
                op = DownloadTaskData.OP_UPDATED;
            } else {
                continue;
            }
            post(o, op, data);
        }
    }

    private void notifyObservers(int op, DownloadTaskData data) {
        for (IDownloadTaskObserver o : observers) {
            if (matches(o, data.status)) {
                post(o, op, data);
            }
        }
    }

    private void post(final IDownloadTaskObserver o, final int op, final DownloadTaskData data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An observer removed after the post but before it runs is skipped.
                if (observers.contains(o)) {
                    o.notify(op, new DownloadTaskData[] { data });
                }
            }
        });
    }

    private static boolean matches(IDownloadTaskObserver o, int state) {
        DownloadTaskData[] filter = o.getFilterTasks();
        if (filter == null || filter.length == 0) {
            return true;
        }
        for (DownloadTaskData f : filter) {
            // States are compared as bit flags, so a filter entry matches when its status shares
            // any bit with the state.
            if (f != null && (f.status & state) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void save(DownloadTask t) {
        StorageService storage = StorageService.instance();
        if (storage != null) {
            try {
                // Saves just this task as a list of one.
                storage.saveAllTask(Collections.singletonList(t));
            } catch (Exception e) {
                MLog.d(TAG, "save task failed: " + e);
            }
        }
    }

    private static void removeSaved(DownloadTask t) {
        StorageService storage = StorageService.instance();
        if (storage != null) {
            try {
                storage.removeTask(t);
            } catch (Exception e) {
                MLog.d(TAG, "remove task failed: " + e);
            }
        }
    }

    private class Worker extends Thread {
        final DownloadTask task;
        /**
         * Volatile because shutdown sets it from another thread while the worker reads it.
         */
        volatile boolean cancelled;
        /**
         * Used only on the worker thread; it starts at 0, so the first progress call always
         * notifies.
         */
        private long lastProgress;

        Worker(DownloadTask task) {
            super("download-" + task.id);
            this.task = task;
        }

        @Override
        public void run() {
            int result;
            try {
                // Any exception, not only IOException, marks the task as failed with ERR_IO.
                result = download();
            } catch (Exception e) {
                MLog.d(TAG, "download " + task.url + " failed: " + e);
                task.errCode = DownloadTask.ERR_IO;
                result = TaskState.TASK_STATE_ERROR;
            }
            // Cancellation wins over the result, so a task stopped by shutdown goes back to WAIT
            // even if it had failed.
            if (cancelled) {
                task.status = TaskState.TASK_STATE_WAIT;
            } else {
                task.status = result;
            }
            onWorkerDone(this, TaskState.TASK_STATE_RUNNING);
        }

        private int download() throws IOException {
            File target = new File(task.savePath);
            File part = new File(task.savePath + PART_SUFFIX);
            File dir = target.getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (dir != null && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create " + dir);
            }
            // Bytes kept from an earlier try; 0 when there is no .part file.
            long have = part.isFile() ? part.length() : 0;

            HttpURLConnection conn = (HttpURLConnection) new URL(NBSConstant.toServer(task.url)).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (task.connParams != null) {
                    for (Map.Entry<String, String> e : task.connParams.entrySet()) {
                        if (e.getKey() != null && e.getValue() != null) {
                            conn.setRequestProperty(e.getKey(), e.getValue());
                        }
                    }
                }
                // 续传：资源没变（ETag 相同）时只取余下的部分，否则服务器给出整个资源
                if (have > 0 && task.etag != null && task.etag.length() > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                    conn.setRequestProperty("If-Range", task.etag);
                } else {
                    // Without an ETag the partial data cannot be checked, so the download starts
                    // from the beginning.
                    have = 0;
                }
                int code = conn.getResponseCode();
                boolean append;
                // 206 after a range request means the rest is appended. 200 means the server sent
                // the whole resource (the ETag no longer matched or the range was ignored), so the
                // file is rewritten. Any other code, e.g. 416, becomes the error code and the task
                // fails.
                if (code == HttpURLConnection.HTTP_PARTIAL && have > 0) {
                    append = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    have = 0;
                } else {
                    task.errCode = code;
                    return TaskState.TASK_STATE_ERROR;
                }
                // Kept for the next resume; the old ETag stays when the header is missing.
                String etag = conn.getHeaderField("ETag");
                if (etag != null) {
                    task.etag = etag;
                }
                // -1 means the length is unknown, and resLength then stays 0. For example, with
                // 1000 bytes kept and 4000 sent, resLength is 5000 and downloadLength starts at
                // 1000.
                long len = conn.getContentLength();
                task.resLength = (len >= 0) ? (int) (have + len) : 0;
                task.downloadLength = (int) have;

                InputStream in = conn.getInputStream();
                // Appending keeps the bytes already in the .part file; otherwise the file is
                // truncated.
                OutputStream out = new FileOutputStream(part, append);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Checked after each read and before writing. Returning WAIT leaves the
                        // .part file for a later resume, and the finally block closes both
                        // streams.
                        if (cancelled) {
                            return TaskState.TASK_STATE_WAIT;
                        }
                        out.write(buf, 0, n);
                        task.downloadLength += n;
                        progress();
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A short body fails the task but keeps the .part file; a later try resumes from
                // its length when an ETag is known.
                if (task.resLength > 0 && task.downloadLength < task.resLength) {
                    task.errCode = DownloadTask.ERR_IO;
                    return TaskState.TASK_STATE_ERROR;
                }
                // With an unknown length, the downloaded size becomes the total.
                if (task.resLength <= 0) {
                    task.resLength = task.downloadLength;
                }
                // Any old file is deleted first so the rename does not collide with it.
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace " + target);
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot rename " + part);
                }
                task.errCode = 0;
                return TaskState.TASK_STATE_COMPLETE;
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Sends at most one notice per PROGRESS_INTERVAL milliseconds, whatever the number of
         * buffers read.
         */
        private void progress() {
            long now = System.currentTimeMillis();
            if (now - lastProgress >= PROGRESS_INTERVAL) {
                lastProgress = now;
                // RUNNING to RUNNING, so observers interested in running tasks get UPDATED; the
                // notice is posted to the main thread.
                changeState(task, TaskState.TASK_STATE_RUNNING);
            }
        }
    }
}
