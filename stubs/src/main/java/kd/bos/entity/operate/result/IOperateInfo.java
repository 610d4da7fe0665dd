// Stand-in for the platform: one message of an operation — the data entity it is about and its text.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    /** The short title of the message (none unless the info sets one). */
    default String getTitle() {
        return null;
    }
}
