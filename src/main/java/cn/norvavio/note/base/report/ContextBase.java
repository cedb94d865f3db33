/*
 * Holds the Context that report builders set in their constructors and then read from.
 */
package cn.norvavio.note.base.report;

import android.content.Context;

/**
 * Base of the report builders: the context they read app and device facts from.
 */
public class ContextBase {
    protected Context context;
}
