/*
 * Formats java.util.logging records as one line of local time, level, an optional bracketed source
 * and the formatted message, followed by the thrown exception's stack trace when there is one.
 */
package galvovan.logg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log line format: time, level, source, message and stack trace.
 */
public class MtLogFormatter extends Formatter {

    /**
     * Millisecond precision, rendered in the JVM's default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(TIME.format(Instant.ofEpochMilli(record.getMillis()))).append(' ')
                .append(record.getLevel().getName()).append(' ');
        // Class plus method, e.g. galvovan.cli.ExportAllTask.run, when the class is known; the
        // class alone when there is no method; the logger name when there is no class.
        String source = record.getSourceClassName() != null && !record.getSourceClassName().isEmpty()
                ? record.getSourceClassName() + (record.getSourceMethodName() != null && !record.getSourceMethodName().isEmpty() ? "." + record.getSourceMethodName() : "")
                : record.getLoggerName();
        if (source != null && !source.isEmpty()) {
            sb.append('[').append(source).append("] ");
        }
        // formatMessage fills placeholders such as {0} from the record's parameters.
        String message = formatMessage(record);
        if (message != null) {
            sb.append(message);
        }
        sb.append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
