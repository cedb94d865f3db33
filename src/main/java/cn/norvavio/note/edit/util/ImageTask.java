/*
 * A handle through which a listener subscribes to one path's image load.
 */
package cn.norvavio.note.edit.util;

public abstract class ImageTask<T> {
  public abstract void request(ImageLoader.LoadCallback<T> paramLoadCallback);
}
