/*
 * Contract for errors that expose a numeric code and a message.
 */
package tool.entity;

public interface IError {

    int getCode();

    String getMessage();
}
