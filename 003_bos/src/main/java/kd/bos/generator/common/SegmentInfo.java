/*
 * Mutable holder for a sequence segment's current value, upper bound, length and step, which
 * Publisher serializes to JSON and Consumer parses back. The three-argument constructor leaves
 * step null, and the wrapper types allow any field to be null.
 */
package kd.bos.generator.common;

public class SegmentInfo {

    private Long curseq;
    private Long maxseq;
    private Long segmentLength;
    private Integer step;

    public SegmentInfo() {
    }

    public SegmentInfo(Long curseq, Long maxseq, Long segmentLength) {
        this.curseq = curseq;
        this.maxseq = maxseq;
        this.segmentLength = segmentLength;
    }

    public void setCurseq(Long curseq) {
        this.curseq = curseq;
    }

    public void setMaxseq(Long maxseq) {
        this.maxseq = maxseq;
    }

    public void setSegmentLength(Long segmentLength) {
        this.segmentLength = segmentLength;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Long getCurseq() {
        return curseq;
    }

    public Long getMaxseq() {
        return maxseq;
    }

    public Long getSegmentLength() {
        return segmentLength;
    }

    public Integer getStep() {
        return step;
    }
}
