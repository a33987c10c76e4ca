package kd.sit.sitbs.opplugin.web;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import host.Database;
import host.OperationHost;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * Shared set-up of the operation tests: an empty platform before each test, and short ways to make
 * rows, store them, run an operation through the host and read its messages.
 */
public abstract class OperationTestBase {

    @BeforeEach
    void emptyPlatform() {
        Database.clear();
        DistributeSessionlessCache.clear();
        HRMServiceHelper.clear();
        GlobalParam.remove();
    }

    /** A row of the entity (null for a nested object) from name/value pairs. */
    protected static DynamicObject row(String entity, Object... pairs) {
        DynamicObject dy = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            dy.set((String) pairs[i], pairs[i + 1]);
        }
        return dy;
    }

    /** A nested reference to a row with that id, with more name/value pairs. */
    protected static DynamicObject ref(long id, Object... pairs) {
        DynamicObject dy = row(null, pairs);
        dy.set("id", id);
        return dy;
    }

    protected static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject dy : rows) {
            collection.add(dy);
        }
        return collection;
    }

    protected static void store(String entity, DynamicObject... rows) {
        for (DynamicObject dy : rows) {
            Database.store(entity, dy);
        }
    }

    protected static DynamicObject stored(String entity, long id) {
        return Database.rows(entity).stream().filter(dy -> dy.getLong("id") == id).findFirst().orElse(null);
    }

    protected static OperateOption option(String... pairs) {
        OperateOption option = new OperateOption();
        for (int i = 0; i < pairs.length; i += 2) {
            option.setVariableValue(pairs[i], pairs[i + 1]);
        }
        return option;
    }

    protected static OperationResult run(AbstractOperationServicePlugIn plugIn, String entity, String operateKey,
        DynamicObject... data) {
        return OperationHost.execute(plugIn, entity, operateKey, option(), data);
    }

    /** Every message of the result, as "row: text". */
    protected static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        result.getValidateResult().getValidateErrors().forEach(validateResult -> {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                messages.add(info.getRowIndex() + ": " + info.getMessage());
            }
        });
        return messages;
    }
}
