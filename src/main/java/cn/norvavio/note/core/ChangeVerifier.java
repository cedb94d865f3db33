/*
 * Callbacks that say whether paragraph lists, or inserted or deleted contents keyed by integer,
 * may be restored.
 */
package cn.norvavio.note.core;

import java.util.List;
import java.util.Map;

/**
 * 改变过滤条件作为一个回调
 */
public interface ChangeVerifier {

    public boolean canRestoreNodes(List<KParagraph> currentParagraphs, List<KParagraph> shouldBeRestoreParagraph);

    public boolean canRestoreInserted(Map <Integer, ParagraphContent> map);

    public boolean canRestoreDeleted(Map <Integer, ParagraphContent> map);
}
