/*
 * Names four ways a log can be dealt with; no behavior attached.
 */
package cn.norvavio.apm.common.file;

public enum IReportFileWriter$LogDealType {
    LOG_DEAL_NONE,
    LOG_DEAL_CONTENT,
    LOG_DEAL_PATH,
    LOG_DEAL_PATH_MOVE
}
