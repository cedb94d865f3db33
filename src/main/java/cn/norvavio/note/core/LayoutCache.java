/*
 * A single release hook for whatever layout data an implementer caches.
 */
package cn.norvavio.note.core;

/**
 * 段落的运行时排版缓存，段落内容变化时释放。
 */
public interface LayoutCache {
    void release();
}
