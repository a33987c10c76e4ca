/*
 * Stand-in for the platform's result of an operation.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private boolean success = true;

    private boolean showMessage;

    private String message;

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
