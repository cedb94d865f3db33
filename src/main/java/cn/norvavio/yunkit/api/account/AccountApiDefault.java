/*
 * Adds nothing to AccountApiBase; request creation and the server URL lookup are inherited
 * unchanged.
 */
package cn.norvavio.yunkit.api.account;

public class AccountApiDefault extends AccountApiBase {
}
