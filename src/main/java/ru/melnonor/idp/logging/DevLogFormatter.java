/*
 * java.util.logging formatter that stamps each record with its own event time, in the JVM's local
 * zone and to the millisecond. The message has its parameters filled in by formatMessage. Any
 * stack trace is appended after the line separator.
 */
package ru.melnonor.idp.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Формат файла лога устройства: одна строка на запись, "дата уровень сообщение", затем стек
 * исключения, если он есть.
 */
public class DevLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // A fresh SimpleDateFormat for each record avoids sharing that non-thread-safe class
        // between logging threads.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
                .append(' ').append(record.getLevel().getName())
                .append(' ').append(formatMessage(record))
                .append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
