/*
 * Mutable pair of public key and value strings with no behavior of its own.
 */
package cn.norvavio.yunkit.model.upload;

public class Endpoint {
    public String key;
    public String value;
}
