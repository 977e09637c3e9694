/*
 * Immutable pair of a log message and its date text, built by LogReader.
 */
package com.dradavio.debug;

public class LogEntry {

    private String message = "";
    private String date = "";

    public LogEntry(String newMessage, String newDate) {
        message = newMessage;
        date = newDate;
    }

    public String getMessage() {return message;}
    public String getDate() { return date; }
}
