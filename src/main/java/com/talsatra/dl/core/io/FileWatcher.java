package com.talsatra.dl.core.io;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Watches a file's last-modified time from its own (non-daemon) thread and calls {@link #onChange}
 * each time it changes; a running watcher keeps the process alive.
 */
public abstract class FileWatcher {
    private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);

    private final File file;

    public FileWatcher(File file) {
        this.file = Preconditions.checkNotNull(file);
    }

    /**
     * Called from the watching thread after the file's last-modified time changed.
     */
    protected abstract void onChange(File file);

    /**
     * Starts watching. Changes made before this call are not reported.
     */
    public void start() {
        final long startModified = file.lastModified();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long lastModified = startModified;
                while (true) {
                    try {
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long modified = file.lastModified();
                    if (modified != lastModified) {
                        lastModified = modified;
                        onChange(file);
                    }
                }
            }
        }, "FileWatcher - " + file.getName());
        thread.start();
    }
}
