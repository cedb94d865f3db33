/*
 * Holds one static, mutable login-type string shared process-wide, initially empty.
 */
package cn.norvavio.note.login.state;

public class LoginState {
    public static String currentLoginType = "";
}
