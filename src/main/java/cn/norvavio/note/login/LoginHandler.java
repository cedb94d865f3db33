/*
 * Declares a reset method whose body is empty, so calling it changes nothing.
 */
package cn.norvavio.note.login;

public class LoginHandler {

    public void reset() {
    }
}
