/*
 * Looks up a resource by path and returns it as whatever type the caller expects.
 */
package cn.norvavio.note.core;

public interface ResourceLookup {

	public <T >T find(String path);
	
}
