/*
 * Provides a small tagged logger. A LogType filters each call by level bits in logFlags, fills a
 * per-thread reusable LogRecord with the caller's method and line, and passes it to every
 * registered writer. FileLogWriter copies each record into a pending batch. A timer thread swaps
 * that batch out every 3 seconds, appends it as formatted lines to a file, and recycles the
 * written records for later copies. Creating the static fileWriter at class initialization starts
 * that timer.
 */
package com.welrotec.idgo800.internal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class IDGoLogger {
    /**
     * LogType.log iterates this list while holding its monitor.
     */
    public static List<IDGoLogger.LogWriter> writers = new ArrayList();
    /**
     * Constructed with the default path, so its flush timer starts as soon as the class
     * initializes.
     */
    public static IDGoLogger.FileLogWriter fileWriter = new IDGoLogger.FileLogWriter();
    public static IDGoLogger.LogWriter defaultWriter = new IDGoLogger.FormattingLogWriter();
    public static final IDGoLogger.LogType tempType = createType(1, "Temp");
    public static final IDGoLogger.LogType errorType = createType(0, "Error");
    public static final IDGoLogger.LogType debugType = createType(2, "BLE");
    /**
     * A bit mask of enabled levels. -1 sets every bit, so all levels pass. For example, logFlags =
     * 2 lets d() (level 2) through and drops w() (level 8).
     */
    public static int logFlags = -1;
    /**
     * One record per thread, overwritten on that thread's next log call. This is why FileLogWriter
     * copies the fields instead of keeping the object.
     */
    private static ThreadLocal<IDGoLogger.LogRecord> threadRecord = new ThreadLocal<IDGoLogger.LogRecord>() {
        @Override
        protected final IDGoLogger.LogRecord initialValue() {
            return new IDGoLogger.LogRecord();
        }
    };
    /**
     * SimpleDateFormat is not thread-safe, so each thread, including the flush timer thread,
     * formats with its own instance.
     */
    private static ThreadLocal<DateFormat> threadDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected final DateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        }
    };
    private static long startTime = System.currentTimeMillis();
    public static IDGoLogger.LogType androidLogType = createType(0, "AndroidLog");
    private static final IDGoLogger.LogType stackTraceType;

    public static IDGoLogger.LogType createType(int id, String label) {
        return new IDGoLogger.LogType(id, label, 0);
    }

    public static boolean isDebugFlagSet() {
        // Tests the same bit that d() logs under.
        return (logFlags & 2) == 2;
    }

    public IDGoLogger() {
    }

    static {
        // The only type created here with flags -1; createType always uses 0.
        stackTraceType = new IDGoLogger.LogType(0, "StackTrace", -1);
    }

    static final class LogRecord {
        long time;
        String tag;
        String method;
        int line;
        int level;
        String message;
        long threadId;
    }

    public static interface LogWriter {
        void writeLog(IDGoLogger.LogRecord record, IDGoLogger.LogType logtype);
    }

    public static final class FormattingLogWriter implements IDGoLogger.LogWriter {
        public FormattingLogWriter() {
        }

        @Override
        public final void writeLog(IDGoLogger.LogRecord r, IDGoLogger.LogType t) {
            (new StringBuilder()).append(r.tag).append("(").append(r.line).append(")[").append(r.method).append("][")
                    .append(IDGoLogger.threadDateFormat.get().format(r.time)).append("][T=").append(r.threadId).append("]: ").append(r.message);
        }
    }

    public static final class FileLogWriter implements IDGoLogger.LogWriter {
        /**
         * Used when a FileLogWriter is given a null path or built with the no-argument
         * constructor.
         */
        public static String defaultPath = "/sdcard/idgo800/IDGo800.log";
        public String path = null;
        private Timer flushTimer;
        /**
         * Null while nothing is queued. Records are added, and the list is swapped out as a whole,
         * under this writer's monitor.
         */
        private List<IDGoLogger.LogRecord> pendingBatch = null;
        /**
         * Records already written and ready for reuse, guarded by the list's own monitor rather
         * than the writer's.
         */
        private List<IDGoLogger.LogRecord> recycled = new ArrayList();

        public FileLogWriter(String path) {
            if (path == null) {
                this.path = defaultPath;
            } else {
                this.path = path;
            }

            this.flushTimer = new Timer();
            // The first flush runs 3 seconds after construction, then every 3 seconds on the
            // timer's own thread.
            this.flushTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    List currentBatch = null;
                    // Only the swap happens under the lock. The file write runs outside it, so
                    // callers of writeLog are not held up by I/O.
                    synchronized(FileLogWriter.this) {
                        if (FileLogWriter.this.pendingBatch != null) {
                            currentBatch = FileLogWriter.this.pendingBatch;
                            FileLogWriter.this.pendingBatch = null;
                        }
                    }

                    if (currentBatch != null) {
                        FileLogWriter.this.writeBatch(currentBatch);
                    }
                }
            }, 3000L, 3000L);
        }

        public FileLogWriter() {
            this(defaultPath);
        }

        @Override
        public final void writeLog(IDGoLogger.LogRecord r, IDGoLogger.LogType t) {
            // Copied because the incoming record is the caller's thread-local one, which is reused
            // on its next log call.
            IDGoLogger.LogRecord x = this.obtainRecord();
            x.message = r.message;
            x.level = r.level;
            x.tag = r.tag;
            x.method = r.method;
            x.line = r.line;
            x.time = r.time;
            x.threadId = r.threadId;
            synchronized(this) {
                if (this.pendingBatch == null) {
                    // A fresh list is created after every flush, because the timer resets the
                    // field to null.
                    this.pendingBatch = new ArrayList();
                }

                this.pendingBatch.add(x);
            }
        }

        // Reuses a record from an already written batch when one is available.
        private IDGoLogger.LogRecord obtainRecord() {
            synchronized(this.recycled) {
                if (this.recycled.size() > 0) {
                    return this.recycled.remove(this.recycled.size() - 1);
                }
            }

            return new IDGoLogger.LogRecord();
        }

        private void writeBatch(List<IDGoLogger.LogRecord> l) {
            PrintWriter pw = null;
            // Does nothing without a path or with an empty batch.
            if (this.path != null && l != null && l.size() != 0) {
                Object stringbuilder;
                try {
                    // Opened in append mode for each batch and closed in the finally block.
                    FileWriter fw = new FileWriter(this.path, true);
                    pw = new PrintWriter(new BufferedWriter(fw));
                    Iterator iterator = l.iterator();

                    while(iterator.hasNext()) {
                        IDGoLogger.LogRecord r = (IDGoLogger.LogRecord)iterator.next();
                        stringbuilder = new StringBuilder();
                        int level = r.level;
                        String levelStr = null;
                        // Level bits map to letters: 32 S, 16 E, 8 W, 4 I, 2 D, 1 V, and anything
                        // else U. For example, w() logs level 8 and writes "W".
                        if (level == 32) {
                            levelStr = "S";
                        } else if (level == 16) {
                            levelStr = "E";
                        } else if (level == 8) {
                            levelStr = "W";
                        } else if (level == 4) {
                            levelStr = "I";
                        } else if (level == 2) {
                            levelStr = "D";
                        } else if (level == 1) {
                            levelStr = "V";
                        } else {
                            levelStr = "U";
                        }

                        ((StringBuilder)stringbuilder).append(levelStr).append(":");
                        ((StringBuilder)stringbuilder).append("[").append(IDGoLogger.threadDateFormat.get().format(r.time)).append("]");
                        ((StringBuilder)stringbuilder).append(r.tag).append("(").append(r.line).append(")").append("[").append(r.method).append("]");
                        ((StringBuilder)stringbuilder).append("[T=").append(r.threadId).append("]").append(": ");
                        // The prefix looks like "W:[12:00:00.000]BLE(42)[scan][T=7]: ", and the
                        // message follows it.
                        String msg = ((StringBuilder)stringbuilder).toString();
                        pw.write(msg);
                        pw.write(r.message);
                        pw.write("\n");
                        // The message is dropped before the record goes back to the pool.
                        r.message = null;
                    }

                    // Records return to the pool only after the whole batch is written. If the
                    // write throws, the exception is swallowed, that batch's records are not
                    // reused, and the timer keeps running.
                    synchronized(this.recycled) {
                        this.recycled.addAll(l);
                    }
                } catch (Exception e) {
                } finally {
                    if (pw != null) {
                        pw.close();
                    }

                }

            }
        }
    }

    public static final class LogType {
        public int id;
        public String label;
        public int flags;

        LogType(int id, String label, int flags) {
            this.flags = 0;
            this.id = id;
            this.label = label;
            this.flags = flags;
        }

        public final void d(Object... parts) {
            // Debug level, bit 2.
            log(2, parts);
        }

        public final void w(Object... parts) {
            // Warning level, bit 8.
            log(8, parts);
        }

        // Joins the parts into one message and hands it to every writer when the level bit is set
        // in logFlags.
        private void log(int level, Object[] parts) {
            if ((IDGoLogger.logFlags & level) == 0) {
                return;
            }
            StringBuilder message = new StringBuilder();
            for (Object part : parts) {
                // Parts are appended with StringBuilder.append, so a null part appears as "null".
                message.append(part);
            }
            // Stack index 0 is log, index 1 is d or w, and index 2 is the code that called d or w.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            IDGoLogger.LogRecord r = IDGoLogger.threadRecord.get();
            r.time = System.currentTimeMillis();
            r.tag = this.label;
            r.method = caller.getMethodName();
            r.line = caller.getLineNumber();
            r.level = level;
            r.message = message.toString();
            r.threadId = Thread.currentThread().getId();
            // Every writer receives the same record object while the writers lock is held.
            synchronized (IDGoLogger.writers) {
                for (IDGoLogger.LogWriter writer : IDGoLogger.writers) {
                    writer.writeLog(r, this);
                }
            }
        }

        @Override
        public final Object clone() throws CloneNotSupportedException {
            // Builds a new LogType with the same fields instead of calling super.clone.
            return new IDGoLogger.LogType(this.id, this.label, this.flags);
        }
    }
}
