package kd.bos.generator;

import kd.bos.generator.common.Result;

/**
 * A number generator bound to one key.
 */
public interface IDGen {

    /**
     * IDGenImpl passes read straight to the signer without reporting it.
     */
    Result read();

    Result get();

    Result getBy(int num);

}
