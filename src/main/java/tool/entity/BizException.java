/*
 * An unchecked exception that carries a numeric code beside its message, plus a description that
 * can be set after construction; getMsg returns the same text as getMessage.
 */
package tool.entity;

public class BizException extends RuntimeException {

    private final int code;

    private String description;

    public BizException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return getMessage();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
