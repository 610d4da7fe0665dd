// Stand-in for the platform: makes data sets in memory.
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of every input, one after another (matched by position, the first input's column names). */
    public DataSet createDataSet(Input[] inputs) {
        DataSet all = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            all = all.union(inputs[i].read());
        }
        return all;
    }
}
