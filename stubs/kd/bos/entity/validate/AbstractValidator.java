/*
 * Stand-in for the platform's base class of an operation's validator. The host hands it the batch,
 * the operation and its options, runs validate(), and reads the messages back.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private OperateOption option;

    private ErrorLevel errorLevel = ErrorLevel.Error;

    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Hands the validator one batch of one operation; messages of an earlier run are dropped. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.validateResult = new ValidateResult();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's name: here its key. */
    public String getOperationName() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, getOperationName(), message, errorLevel);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, getOperationName(), message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo()
            .add(new OperateErrorInfo(dataEntity.getDataEntityIndex(), level, title, message));
    }
}
