package kd.bos.generator;

import kd.bos.generator.common.Result;
import kd.bos.generator.common.ResultStatus;
import kd.bos.generator.common.SegmentInfo;

/**
 * Binds a signer to a key. The key's configuration is stored on first use; every number taken is
 * reported to the segment-entry queue when the key is compensated.
 */
public class IDGenImpl implements IDGen {

    private final String key;

    private final Config config;

    private final Signer signer;

    public IDGenImpl(String key, Config config, Signer signer) {
        this.key = key;
        this.config = config;
        this.signer = signer;
        // The configuration is written from the constructor, so building an instance for a new key
        // stores it.
        if (!config.isExist()) {
            config.init();
        }
    }

    @Override
    public Result read() {
        return signer.read(key);
    }

    @Override
    public Result get() {
        return report(signer.get(key));
    }

    @Override
    public Result getBy(int num) {
        return report(signer.getBy(key, num));
    }

    private Result report(Result result) {
        // Only successful results are reported. A failed take is returned as it is.
        if (result.getStatus() == ResultStatus.SUCCESS && config.isCompensate()) {
            Result sent = signer.sendMQ(key,
                    new SegmentInfo(result.getCurseq(), result.getMaxseq(), result.getSegmentLength()));
            // A failed report replaces the result, so the caller gets FAIL even though the
            // signer's call succeeded.
            if (sent.getStatus() == ResultStatus.FAIL) {
                return sent;
            }
        }
        return result;
    }

}
