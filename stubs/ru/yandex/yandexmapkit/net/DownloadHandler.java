/*
 * Stand-in for the map SDK (not available here): makes the job for a request id and takes its
 * answer; a returns true when the answer was used, lastAttempt says no retry follows.
 */
package ru.yandex.yandexmapkit.net;

public interface DownloadHandler {
    boolean a(DownloadJob job, boolean lastAttempt);

    DownloadJob c(int id);
}
