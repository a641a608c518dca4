/*
 * Stand-in for the hosting platform's import log: a message per row start index, marked failed.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<Entry> entries = new ArrayList<>();

    public Entry log(int rowIndex, String message) {
        Entry entry = new Entry(rowIndex, message);
        entries.add(entry);
        return entry;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        private final int rowIndex;
        private final String message;
        private boolean failed;

        Entry(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public Entry fail() {
            failed = true;
            return this;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
