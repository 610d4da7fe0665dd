/*
 * Builds Result values: each success overload sets status SUCCESS with zero, one or three sequence
 * values, while error pairs status FAIL with the given error type.
 */
package kd.bos.generator.common;

public class ResultUtil {
    
    public static Result success(long id) {
        return new Result(id, ResultStatus.SUCCESS);
    }

    public static Result success(long curseq, long maxseq, long segmentLength) {
        return new Result(curseq, maxseq, segmentLength, ResultStatus.SUCCESS);
    }

    public static Result success() {
        return new Result(ResultStatus.SUCCESS);
    }
    
    public static Result error(ErrorType errorType){
        return new Result(ResultStatus.FAIL, errorType);
    }
    
}
