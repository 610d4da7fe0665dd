/*
 * Unchecked exception that keeps its message in its own field, read back through getMsg.
 */
package kd.bos.generator.common;

public class GeneratorException extends RuntimeException{

    private String msg;

    public GeneratorException(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
