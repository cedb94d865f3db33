package extra;

/**
 * Extra information that an issue carries (Issue.setExtra).
 */
public class IssueExtra {
}
