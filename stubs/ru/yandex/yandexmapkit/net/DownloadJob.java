/*
 * Stand-in for the map SDK (not available here): one HTTP request of the download queue and what
 * came back. a: request kind (Integer.MIN_VALUE is special), b: URL, c: 1 for POST, d: body,
 * e: HTTP status, f: response, h: attempts so far, i: the handler's data, j: ready-at time in ms,
 * k: retry delay in ms.
 */
package ru.yandex.yandexmapkit.net;

public class DownloadJob {
    public int a;
    public String b;
    public int c;
    public byte[] d;
    public int e;
    public byte[] f;
    public int h;
    public Object i;
    public long j;
    public long k;
    private final DownloadHandler handler;

    public DownloadJob(int a, String b, int c, byte[] d, DownloadHandler handler, Object i, long k) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.handler = handler;
        this.i = i;
        this.k = k;
    }

    /** Whether an equal job may be queued beside this one. */
    public boolean a() {
        return false;
    }

    /** Counts the attempt and hands the answer to the handler; false asks for a retry. */
    public boolean b() {
        h++;
        return handler.a(this, h >= 4);
    }

    /** 1 puts the job in front of the queue. */
    public int getPriority() {
        return a == Integer.MIN_VALUE ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadJob && ((DownloadJob) o).a == a && ((DownloadJob) o).handler == handler
                && String.valueOf(((DownloadJob) o).b).equals(b);
    }

    @Override
    public int hashCode() {
        return a * 31 + String.valueOf(b).hashCode();
    }
}
