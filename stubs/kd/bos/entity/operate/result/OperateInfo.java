/*
 * Stand-in for the hosting platform's operation message: the record it concerns and the message.
 */
package kd.bos.entity.operate.result;

public class OperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
