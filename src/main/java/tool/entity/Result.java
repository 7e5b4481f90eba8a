/*
 * A generic reply envelope with a numeric code, a message, an optional description and a typed
 * data payload; the no-argument constructor and setters let a JSON mapper fill it.
 */
package tool.entity;

public class Result<T> {

    /**
     * A boxed Integer, so a code that was never set reads as null rather than 0.
     */
    private Integer code;

    private String msg;

    private String description;

    private T data;

    public Result() {

    }

    public Result(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
