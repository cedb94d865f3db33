/*
 * Unchecked exception for an invalid position, with an optional message.
 */
package cn.norvavio.note.edit.input;

public class InvalidPositionException extends RuntimeException {

    private static final long serialVersionUID = -965459879744468707L;

    public InvalidPositionException() {
        super();
    }

    public InvalidPositionException(String msg) {
        super(msg);
    }

}
