/*
 * Times a named action and reports elapsed times as aligned text lines, always kept in a buffer
 * and also written to the context output when write is set. start() resets the buffer and emits
 * the "[action]: " tag without a newline, split() reports the interval since the previous split,
 * and end() reports the total since start. Call start first, either through the constructor flag
 * or directly, because split and end measure from the times it sets.
 */
package oracle.dbtools.raptor.liquibase.util;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import lombok.Setter;

public class ProcessTimer {
    private final String action;
    private final boolean write;
    private long startTime;
    private long splitTime;
    private long endTime;
    final private StringBuilder sb = new StringBuilder();
    /**
     * When true, end() writes a complete tagged line instead of finishing the tag line from
     * start(); it can be set before any split and is not cleared by start().
     */
    @Setter
    private boolean isSplit;

    public ProcessTimer(String action, boolean write) {
        this.action = action;
        this.write = write;
    }

    public ProcessTimer(String action, boolean write, boolean start){
        this.action = action;
        this.write = write;
        if(start) {
            this.start();
        }
    }

    public String getResultString(){
        return sb.toString();
    }

    /**
     * Zero leading units are dropped but inner ones are kept: 3723456 ms gives 1h 2m 3s 456ms,
     * 60000 gives 1m 0s 0ms, and 250 gives 250ms.
     */
    private String getFormattedTime(long timeMs){
        final StringBuilder mFormatBuilder = new StringBuilder();
        try(final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault())){
            long totalSeconds = timeMs / 1000;
            long millis = timeMs % 1000;
            long seconds = totalSeconds % 60;
            long minutes = (totalSeconds / 60) % 60;
            long hours = totalSeconds / 3600;

            mFormatBuilder.setLength(0);
            if (hours > 0) {
                return mFormatter.format("%dh %dm %ds %dms", hours, minutes, seconds, millis).toString();
            } else if(minutes > 0){
                return mFormatter.format("%dm %ds %dms", minutes, seconds, millis).toString();
            } else if(seconds > 0){
                return mFormatter.format("%ds %dms", seconds, millis).toString();
            } else {
                return mFormatter.format("%dms", millis).toString();
            }
        }
    }

    /**
     * A failed flush is ignored, so timing carries on even if the output cannot be flushed.
     */
    private void conditionalPrint(String line){
        if(write) {
            LbUtils.getContext().write(line);
            try{
                LbUtils.getContext().getOutputStream().flush();
            } catch (IOException ignored){

            }
        }
    }

    public void end() {
        endTime = System.currentTimeMillis();
        if(isSplit ){
            // In split mode the tag begins a new line, padded to 46 columns, with the time
            // right-aligned in 10 columns.
            String format = "%1$-46s %2$10s";
            String tag = "[" + action + "]: ";
            String time = getFormattedTime(endTime - startTime);
            String line =  String.format(format, tag, time);
            sb.append("\n").append(line).append("\n");
            conditionalPrint("\n" + line + "\n");
        } else {
            // The action tag was already written by start(), so the padding width is shortened by
            // its length to keep the time column aligned; an action of 42 or more characters
            // gets a width of one.
            String format = "%1$-" + Math.max(1, 42-action.length()) + "s %2$10s";
            String tag = "";
            String time = getFormattedTime(endTime - startTime);
            String line =   String.format(format, tag, time);
            sb.append(line).append("\n");
            conditionalPrint(line + "\n");
        }
    }

    public void split(){
        split("");
    }

    /**
     * The first call only switches to split mode and ends the tag line; it ignores msg and prints
     * no time. Later calls print the time since the previous split, or since start for the first
     * timed one, then move splitTime forward.
     */
    public void split(String msg) {
        if(!isSplit){
            isSplit = true;
            sb.append("\n");
            conditionalPrint("\n");
        } else {
            endTime = System.currentTimeMillis();
            String format = "%1$-38s %2$10s";
            String tag = "[" + msg + "]: ";
            String time = getFormattedTime(endTime - splitTime);
            String line = "\t" + String.format(format,tag, time);
            sb.append(line).append("\n");
            conditionalPrint(line + "\n");
            splitTime = endTime;
        }
    }

    public void start(){
        startTime = System.currentTimeMillis();
        splitTime = System.currentTimeMillis();
        endTime = System.currentTimeMillis();

        // Clearing the buffer means getResultString returns only output written since the latest
        // start.
        sb.setLength(0);
        sb.append("[").append(action).append("]: ");
        conditionalPrint(sb.toString());
    }
}
