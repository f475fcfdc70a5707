/*
 * Tests the download queue end to end against a loopback HttpServer that answers any path ending
 * in /1.jpg with BODY and an ETag, and answers every other path with 404. Each test drives
 * DownloadService, either through NBSApi or through addTask and scheduleTask. It then checks three
 * things: the rows the Recorder observers collected, the files written, and the task table that
 * saved() reads back from StorageService. setUp fixes base to the server's real port before any
 * task is built. tearDown stops the service first, then storage, then the server.
 */
package com.torsaza.framework.os.android.net.download;

import static com.torsaza.framework.testing.NbsTestSupport.startStorage;
import static com.torsaza.framework.testing.NbsTestSupport.stopStorage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.testing.NbsTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DownloadService: the queue and its states, saved in StorageService's task table, downloads from
 * a loopback HTTP server, observers told on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 100 KiB, that is 102400 bytes. The tests expect this exact length as resLength while running
     * and as downloadLength at completion.
     */
    private static final byte[] BODY = new byte[100 * 1024];

    static {
        // Each byte is i * 31 cut to 8 bits, so the pattern repeats every 256 bytes. For example,
        // i = 9 gives 279, stored as 23. A zero-filled or shifted file therefore fails
        // assertArrayEquals.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private HttpServer http;
    private String base;
    private Context context;

    /** Records every notification. */
    private static final class Recorder implements IDownloadTaskObserver {
        /**
         * A notify carrying two tasks adds two rows. The tests search these rows by op and status.
         */
        final List<int[]> ops = new ArrayList<int[]>(); // op, status, downloadLength, resLength, errCode
        /**
         * Zero means no filter. Otherwise it is a TaskState mask, which may be ORed, as with
         * COMPLETE | ERROR.
         */
        final int filter;

        Recorder(int filter) {
            this.filter = filter;
        }

        @Override
        public DownloadTaskData[] getFilterTasks() {
            // For filter 0 it returns null, and the tests expect that recorder to hear every state
            // from WAIT to COMPLETE. Otherwise it returns one DownloadTaskData carrying the mask.
            return filter == 0 ? null : new DownloadTaskData[] {new DownloadTaskData(filter)};
        }

        @Override
        public void notify(int op, DownloadTaskData[] tasks) {
            for (DownloadTaskData d : tasks) {
                ops.add(new int[] {op, d.status, d.downloadLength, d.resLength, d.errCode});
            }
        }

        /**
         * Both op and status must match. For example, the cover test expects exactly one
         * INSERTED/WAIT row in the unfiltered recorder.
         */
        int count(int op, int status) {
            int n = 0;
            for (int[] o : ops) {
                if (o[0] == op && o[1] == status) {
                    n++;
                }
            }
            return n;
        }

        void await(int op, int times) throws Exception {
            // Only op is compared, not status. It polls through NbsTestSupport.await with a limit
            // of 20000 until at least times rows exist, and fails with the message otherwise.
            NbsTestSupport.await("not notified: " + op, 20000, () -> ops.stream().filter(o -> o[0] == op).count() >= times);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built. A
        // backlog of 0 selects the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Only the path suffix matters, so /cover/1.jpg and /book/1.jpg both get BODY
                // while /book/missing.txt gets 404.
                boolean found = ex.getRequestURI().getPath().endsWith("/1.jpg");
                if (found) {
                    ex.getResponseHeaders().add("ETag", "\"v1\"");
                }
                // A length of -1 sends the 404 with no body. The 200 response declares
                // Content-Length 102400.
                ex.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                OutputStream out = ex.getResponseBody();
                if (found) {
                    out.write(BODY);
                }
                // The stream is closed on both branches, because closing it is what completes the
                // exchange.
                out.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Storage is marked mounted before startStorage, so the cover directory and the task table
        // are in place when the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = startStorage();
    }

    @After
    public void tearDown() {
        DownloadService.stopService();
        stopStorage();
        http.stop(0);
    }

    private static List<DownloadTask> saved() {
        List<DownloadTask> list = new ArrayList<DownloadTask>();
        StorageService.instance().loadAllTask(list);
        return list;
    }

    @Test
    public void bookCoverIsDownloadedWithProgressAndSaved() throws Exception {
        Recorder all = new Recorder(0);
        Recorder done = new Recorder(TaskState.TASK_STATE_COMPLETE);
        DownloadService.instance().addObserver(all);
        DownloadService.instance().addObserver(done);

        // The book id names the saved file, so the download lands as 1253527.jpg in the cover
        // directory.
        new NBSApi().downloadBookImage(context, base + "/cover/1.jpg", "1253527");
        all.await(DownloadTaskData.OP_COMPLETED, 1);

        File cover = new File(StorageService.getCoverfDir(), "1253527.jpg");
        assertArrayEquals(BODY, Files.readAllBytes(cover.toPath()));
        // Once the download completes, no .part file may remain beside the cover.
        assertFalse(new File(cover.getPath() + ".part").exists());
        assertEquals(1, all.count(DownloadTaskData.OP_INSERTED, TaskState.TASK_STATE_WAIT));
        boolean progress = false;
        for (int[] o : all.ops) {
            // At least one RUNNING update must show partial progress (downloadLength > 0) together
            // with the full size 102400 as resLength.
            progress |= o[0] == DownloadTaskData.OP_UPDATED && o[1] == TaskState.TASK_STATE_RUNNING
                    && o[2] > 0 && o[3] == BODY.length;
        }
        assertTrue("no progress told", progress);
        // The final row must be the completion, with both lengths equal to 102400 and errCode 0.
        int[] last = all.ops.get(all.ops.size() - 1);
        assertArrayEquals(new int[] {DownloadTaskData.OP_COMPLETED, TaskState.TASK_STATE_COMPLETE,
                BODY.length, BODY.length, 0}, last);
        // an observer of completed tasks only hears of the task when it completes
        assertEquals(1, done.count(DownloadTaskData.OP_INSERTED, TaskState.TASK_STATE_COMPLETE));
        // The COMPLETE-filtered recorder must not see the RUNNING updates.
        assertEquals(0, done.count(DownloadTaskData.OP_UPDATED, TaskState.TASK_STATE_RUNNING));

        List<DownloadTask> tasks = saved();
        assertEquals(1, tasks.size());
        assertEquals(TaskState.TASK_STATE_COMPLETE, tasks.get(0).status);
        assertEquals(BODY.length, tasks.get(0).downloadLength);
        // The ETag is stored verbatim, quotes included.
        assertEquals("\"v1\"", tasks.get(0).etag);
    }

    @Test
    public void queueRefusesDuplicatesKeepsStatesAcrossRestart() throws Exception {
        File dir = new File(context.getFilesDir(), "dl");
        DownloadService srv = DownloadService.instance();
        // The URL ends in /1.jpg, so this task succeeds even though it saves to a.txt.
        DownloadTask a = new DownloadTask(base + "/book/1.jpg", new File(dir, "a.txt").getPath(), "第一章");
        NBSBookVolume vol = new NBSBookVolume();
        vol.id = "125352701";
        vol.name = "第一章";
        vol.index = 3;
        vol.extName = "TXT";
        a.tag = vol;
        a.connParams = new HashMap<String, String>();
        a.connParams.put("User-Agent", "reader");
        DownloadTask b = new DownloadTask(base + "/book/missing.txt", new File(dir, "b.txt").getPath(), "第二章");
        b.tag = vol;

        // The first call has a null URL and the second a null save path, and both are refused.
        assertFalse(srv.addTask(new DownloadTask(null, new File(dir, "c.txt").getPath(), "x")));
        assertFalse(srv.addTask(new DownloadTask(a.url, null, "x")));
        assertTrue(srv.addTask(a));
        assertTrue(srv.addTask(b));
        // This repeats a's URL with a new path. The next call repeats b's path with a new URL. The
        // queue refuses both kinds of duplicate.
        assertFalse(srv.addTask(new DownloadTask(a.url, new File(dir, "c.txt").getPath(), "x")));
        assertFalse(srv.addTask(new DownloadTask(base + "/other.txt", b.savePath, "x")));

        // both waiting tasks are in the table, tag and request headers with them
        List<DownloadTask> tasks = saved();
        assertEquals(2, tasks.size());
        for (DownloadTask t : tasks) {
            assertEquals(TaskState.TASK_STATE_WAIT, t.status);
            NBSBookVolume v = (NBSBookVolume) t.tag;
            assertEquals("125352701", v.id);
            assertEquals("第一章", v.name);
            assertEquals(3, v.index);
            assertEquals("TXT", v.extName);
        }
        // This relies on loadAllTask returning a first, in the order the tasks were added.
        assertEquals("reader", tasks.get(0).connParams.get("User-Agent"));

        // after a restart the saved queue is still there and refuses the same task again
        DownloadService.stopService();
        DownloadService.startService(context);
        srv = DownloadService.instance();
        assertFalse(srv.addTask(new DownloadTask(a.url, a.savePath, "x")));
        Recorder rec = new Recorder(TaskState.TASK_STATE_COMPLETE | TaskState.TASK_STATE_ERROR);
        srv.addObserver(rec);
        // The dl folder was never created, so the service must make it before writing a.txt.
        srv.scheduleTask(); // both start at once into a folder that is not there yet
        // Each task reaches this masked recorder as INSERTED once it enters COMPLETE or ERROR, so
        // two inserts mean both tasks have finished.
        rec.await(DownloadTaskData.OP_INSERTED, 2);
        rec.await(DownloadTaskData.OP_COMPLETED, 1); // told just after a's INSERTED

        assertArrayEquals(BODY, Files.readAllBytes(new File(a.savePath).toPath()));
        assertEquals(1, rec.count(DownloadTaskData.OP_COMPLETED, TaskState.TASK_STATE_COMPLETE));
        boolean notFound = false;
        for (int[] o : rec.ops) {
            // The server's 404 status is expected to arrive as the errCode of an ERROR row.
            notFound |= o[1] == TaskState.TASK_STATE_ERROR && o[4] == 404;
        }
        assertTrue("404 not reported", notFound);
        assertFalse(new File(b.savePath).exists());
        for (DownloadTask t : saved()) {
            // a is expected to be saved as COMPLETE and b as ERROR.
            assertEquals(t.url.equals(a.url) ? TaskState.TASK_STATE_COMPLETE : TaskState.TASK_STATE_ERROR, t.status);
        }
        // a failed task may be queued again; it replaces the old one
        assertTrue(srv.addTask(new DownloadTask(b.url, b.savePath, "第二章")));
        // The new b replaces the failed one, so the table still holds two tasks.
        assertEquals(2, saved().size());
    }
}
