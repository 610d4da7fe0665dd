// Stand-in for the platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
    /** The rows of this source. */
    DataSet read();
}
