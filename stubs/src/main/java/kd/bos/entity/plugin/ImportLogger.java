// Stand-in for the platform: the log of an import — messages by sheet row, and the count of failed records.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;

    /** Writes a message for a sheet row. */
    public ImportLogger log(int row, String message) {
        messages.add("row " + row + ": " + message);
        return this;
    }

    /** Counts one more failed record. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** One message of an import about a row. */
    public static class ImportLog {
        private final String key;
        private final String msg;

        public ImportLog(String msg) {
            this(null, msg);
        }

        public ImportLog(String key, String msg) {
            this.key = key;
            this.msg = msg;
        }

        public String getKey() { return key; }
        public String getMsg() { return msg; }

        @Override
        public String toString() { return msg; }
    }

    public List<String> getMessages() { return messages; }
    public int getFailed() { return failed; }
}
