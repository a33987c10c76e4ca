/*
 * Calls the hbss service relLawEntity before the transaction of an audit or unaudit on welfare
 * payer records, passing the entity name, the operation key and the loaded data entities. The
 * lawentity field is added to the loaded fields so that those entities carry it. Any exception
 * from the call is logged and converted into a failed result with a visible message, and the
 * operation is cancelled. Every other operation key returns without calling the service.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 参保单位审核操作插件
 */

public class WelfarePayerAuditOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(WelfarePayerAuditOp.class);

    public static final String LAW_ENTITY = "lawentity";

    private static final String SIT_SITBS_OPPLUGIN = "sit-sitbs-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The key is added to the list that the event returns, so lawentity is present on the data
        // entities sent to the service.
        fieldKeys.add(LAW_ENTITY);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs ex) {
        // 当前实体编码
        String currEntityName = this.billEntityType.getName();
        // 操作编码
        String opKey = ex.getOperationKey();
        // 数据包
        DynamicObject[] dataEntities = ex.getDataEntities();
        // 是否调用法人机构使用情况微服务
        if (!isInvokeService(opKey)) {
            // All other operations go ahead without calling the service.
            return;
        }
        try {
            logger.info("调用HBSS法人机构使用情况微服务API接口");
            // The arguments are passed positionally as entity name, operation key and the full
            // data-entity array.
            HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "relLawEntity",
                new Object[]{currEntityName, opKey, dataEntities});
        } catch (Exception exception) {
            logger.error("WelfarePayerAuditOp.beginOperationTransaction exception:", exception);
            // The exception's message is appended to the text that the user sees, so the cause
            // shows up in the operation result.
            dealWithErrorMsg(opKey, ex, "WelfarePayerAuditOp.beginOperationTransaction exception:" + exception.getMessage());
        }
    }

    /**
     * 是否调用法人机构使用情况微服务，仅审核和反审核时调用
     * @param opKey 操作编码
     * @return true/false
     */
    private boolean isInvokeService(String opKey) {
        return "audit".equals(opKey) || "unaudit".equals(opKey);
    }

    /**
     * 处理错误消息，并取消当前操作
     * @param opKey 操作编码
     * @param args 操作事件参数
     * @param msg 错误详情
     */
    private void dealWithErrorMsg(String opKey, BeforeOperationArgs args, String msg) {
        // The opKey reaching here is always "audit" or "unaudit", because isInvokeService filters
        // it first, so one of the two messages is always set.
        if ("audit".equals(opKey)) {
            String errorMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("参保单位审核操作失败！【%s】", "WelfarePayerAuditOp_0", SIT_SITBS_OPPLUGIN), msg);
            this.operationResult.setMessage(errorMsg);
        } else if ("unaudit".equals(opKey)) {
            String errorMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("参保单位反审核操作失败！【%s】", "WelfarePayerAuditOp_1", SIT_SITBS_OPPLUGIN), msg);
            this.operationResult.setMessage(errorMsg);
        }
        this.operationResult.setShowMessage(true);
        this.operationResult.setSuccess(false);
        // Cancelling here stops the audit or unaudit from running its transaction, so a failed
        // service call leaves the records unchanged.
        args.setCancel(true);
    }

}
