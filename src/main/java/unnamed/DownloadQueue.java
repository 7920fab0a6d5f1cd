/*
 * Runs download jobs one at a time on a single background thread, taking them from a shared list.
 * enqueue puts a job in the list, at the front when its priority is 1, and either wakes the
 * running worker or starts a new one. run picks the first job whose j is below the current time,
 * performs the HTTP request, and then either reschedules the job k milliseconds later or removes
 * it. The list's monitor guards the jobs, the wait and notify calls and the thread field.
 * cancelAll empties the list and makes enqueue drop jobs until resume is called.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

public final class DownloadQueue implements Runnable {
    /**
     * Holds pending jobs in service order; every access is synchronized on this list, which is
     * also the worker's wait monitor.
     */
    private final ArrayList jobs;
    private Thread thread;
    private Downloader downloader;
    /**
     * Set by cancelAll and cleared only by resume; while it is set, enqueue ignores jobs and the
     * worker leaves its loop.
     */
    private boolean cancelled;
    /**
     * Starts true only when Downloader.d() returns non-null. Enqueuing a job whose a is
     * Integer.MIN_VALUE turns it off, and the worker turns it back on when it removes such a job.
     */
    private boolean priorityMode;

    public DownloadQueue(Downloader downloader) {
        this.downloader = downloader;
        this.jobs = new ArrayList();
        this.priorityMode = Downloader.d() != null;
    }

    /**
     * Returns the first job in list order whose j is earlier than now, or null; jobs inserted at
     * index 0 are therefore found first.
     */
    private DownloadJob nextReadyJob() {
        synchronized (this.jobs) {
            long now = System.currentTimeMillis();
            DownloadJob ready = null;
            if (!this.jobs.isEmpty()) {
                // while priorityMode is off, only jobs marked with Integer.MIN_VALUE are served
                if (!this.priorityMode) {
                    Iterator iterator = this.jobs.iterator();

                    while (iterator.hasNext()) {
                        DownloadJob job = (DownloadJob) iterator.next();
                        if (job.a == Integer.MIN_VALUE && job.j < now) {
                            ready = job;
                            break;
                        }
                    }
                } else {
                    int index = 0;

                    for (int size = this.jobs.size(); index < size; ++index) {
                        DownloadJob job = (DownloadJob) this.jobs.get(index);
                        if (job.j < now) {
                            ready = job;
                            break;
                        }
                    }
                }
            }

            return ready;
        }
    }

    private boolean hasReadyJob() {
        synchronized (this.jobs) {
            return this.nextReadyJob() != null;
        }
    }

    public void resume() {
        this.cancelled = false;
    }

    /**
     * A job already in the list is taken out first unless job.a() returns true, so re-enqueuing
     * normally moves it rather than adding a second entry. Setting j to 0 makes it ready on the
     * worker's next pass.
     */
    public void enqueue(DownloadJob job) {
        if (!this.cancelled) {
            synchronized (this.jobs) {
                if (job.a == Integer.MIN_VALUE) {
                    this.priorityMode = false;
                }

                if (this.jobs.contains(job) && !job.a()) {
                    this.jobs.remove(job);
                }

                job.j = 0L;
                if (job.getPriority() == 1) {
                    this.jobs.add(0, job);
                } else {
                    this.jobs.add(job);
                }

                // A live worker may be blocked in wait, so it is woken; if the worker has ended, a
                // fresh thread is started.
                if (this.thread != null && this.thread.isAlive()) {
                    this.jobs.notifyAll();
                } else {
                    this.thread = new Thread(this);
                    this.thread.setName("ymm-downloader-data");
                    this.thread.start();
                }
            }

        }
    }

    public void cancelAll() {
        this.cancelled = true;
        synchronized (this.jobs) {
            this.jobs.clear();
            this.jobs.notifyAll();
        }
    }

    public Thread getThread() {
        synchronized (this.jobs) {
            this.jobs.notifyAll();
        }
        return this.thread;
    }

    @Override
    public void run() {
        try {
            outer:
            while (!this.cancelled) {
                while (true) {
                    DownloadJob job;
                    // The ready check and the fetch take the lock separately, so the fetched job
                    // can be null if the list changed between them; the null check below skips
                    // that case.
                    if (this.hasReadyJob()) {
                        job = this.nextReadyJob();
                    } else {
                        synchronized (this.jobs) {
                            if (!this.hasReadyJob() && !this.cancelled) {
                                try {
                                    // An empty list waits long for enqueue's notify; a non-empty
                                    // list with nothing ready holds jobs waiting for their retry
                                    // time, so it polls every half second.
                                    this.jobs.wait(this.jobs.isEmpty() ? 60000L : 500L);
                                } catch (Exception ignored) {
                                }
                            }

                            if (!this.jobs.isEmpty()) {
                                continue outer;
                            }
                            // Cleared under the lock, so an enqueue from here on starts a new
                            // thread instead of notifying this one.
                            this.thread = null;
                        }
                        return;
                    }

                    if (job != null) {
                        HttpURLConnection connection = null;
                        InputStream input = null;
                        OutputStream output = null;

                        try {
                            if (job.h < 4) {
                                StringBuilder url = new StringBuilder(job.b);
                                // The key is appended only when the URL already has a query part
                                // after its first character, so it can be joined with & rather
                                // than starting a query.
                                if (this.downloader != null && Downloader.g() != null && url.indexOf("?") > 0) {
                                    url.append("&api_key=").append(Downloader.g());
                                }

                                connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(30000);
                                // A body is sent only when c is 1 and d is non-empty, using a
                                // fixed multipart boundary; any other job goes out without a body.
                                if (job.c == 1 && job.d != null && job.d.length > 0) {
                                    connection.setDoOutput(true);
                                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                                    output = new BufferedOutputStream(connection.getOutputStream(), job.d.length);
                                    output.write(job.d);
                                    output.flush();
                                }

                                job.e = connection.getResponseCode();
                                // A 500 response skips reading the body and leaves f as it was.
                                // Any exception from connecting or reading is swallowed, and the
                                // retry decision below still runs.
                                if (job.e != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    input = new BufferedInputStream(connection.getInputStream(), 8000);
                                    job.f = ByteUtil.readAll(input);
                                }
                            }
                        } catch (Throwable ignored) {
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException ignored) {
                                }
                            }

                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException ignored) {
                                }
                            }

                            if (connection != null) {
                                connection.disconnect();
                            }
                        }

                        try {
                            // retry later while attempts remain, otherwise drop the job
                            if (job.h < 4 && !job.b()) {
                                // For example, with k of 5000 the job becomes ready again five
                                // seconds after this attempt, and meanwhile nextReadyJob can
                                // return other ready jobs.
                                job.j = System.currentTimeMillis() + job.k;
                                Thread.sleep(10L);
                            } else {
                                if (job.a == Integer.MIN_VALUE) {
                                    this.priorityMode = true;
                                }

                                synchronized (this.jobs) {
                                    this.jobs.remove(job);
                                }
                            }
                        } catch (Throwable ignored) {
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } catch (Error ignored) {
        } finally {
            synchronized (this.jobs) {
                // A thread started since this one gave up its place keeps it.
                if (this.thread == Thread.currentThread()) {
                    this.thread = null;
                }
            }
        }
    }
}
