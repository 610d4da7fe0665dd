/*
 * Carries the outcome of a sequence request: a status, an error type on failure, and on success
 * the current sequence, the segment's upper bound and its length.
 */
package kd.bos.generator.common;

/**
 * 结果返回值
 */
public class Result {

    long      curseq;
    long      maxseq;
    long      segmentLength;
    ResultStatus   status;

    /**
     * Fields that the chosen constructor does not set keep Java defaults, so a failure Result
     * reports curseq, maxseq and segmentLength as 0.
     */
    ErrorType errorType;

    public Result() {}

    public Result(ResultStatus status) {
        this.status = status;
    }

    public Result(long curseq, ResultStatus status) {
        this.curseq = curseq;
        this.status = status;
    }

    public Result(long curseq, long maxseq, long segmentLength, ResultStatus status) {
        this.curseq = curseq;
        this.maxseq = maxseq;
        this.segmentLength = segmentLength;
        this.status = status;
    }

    public Result(ResultStatus status, ErrorType errorType) {
        this.status = status;
        this.errorType = errorType;
    }

    public long getCurseq() {
        return curseq;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public long getMaxseq() {
        return maxseq;
    }

    public long getSegmentLength() {
        return segmentLength;
    }
    
}
