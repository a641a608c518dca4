/*
 * Stand-in for the hosting platform's operation plug-in: adds validators, works in the
 * operation's transaction, and hears the end of the operation.
 */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractOperationServicePlugIn {

    protected Map<String, Object> operateMeta;
    protected OperationResult operationResult;
    private OperateOption option;

    public void initialize(Map<String, Object> operateMeta, OperationResult operationResult, OperateOption option) {
        this.operateMeta = operateMeta;
        this.operationResult = operationResult;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onAddValidators(List<AbstractValidator> validators) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
