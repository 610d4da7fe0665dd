// Stand-in for the platform: whether a base data is referenced, and the first reference found (entity and column).
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    /** A reference: the entity that refers and the column that holds the id. */
    public static class RefenceKey {
        private final String refEntityKey;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refCol = refCol;
        }

        public String getRefEntityKey() { return refEntityKey; }
        public String getRefCol() { return refCol; }
    }

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() { return refenceKey != null; }
    public RefenceKey getRefenceKey() { return refenceKey; }
}
