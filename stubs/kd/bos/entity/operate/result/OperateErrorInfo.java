/*
 * Stand-in for the platform's one message of an operation: its row, level, title and text.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final int rowIndex;

    private final ErrorLevel level;

    private final String title;

    private String message;

    public OperateErrorInfo(int rowIndex, ErrorLevel level, String title, String message) {
        this.rowIndex = rowIndex;
        this.level = level;
        this.title = title;
        this.message = message;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
