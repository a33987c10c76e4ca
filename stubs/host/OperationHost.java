/*
 * Stand-in for the platform's operation service, and the start of this project: it runs one operation
 * plug-in over a batch of rows through the platform's lifecycle (prepare, validators, the platform's
 * unique check, the operation's own change, the transaction events, storing, return). main() reads one
 * scenario file (JSON) and prints the result and every table of the in-memory database.
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.sit.sitbp.common.util.GlobalParam;

import static kd.sit.sitbp.business.util.ModifyNotAllowedHelper.idOrValue;

public class OperationHost {

    private static final Map<String, String[]> OWN_CHANGES = new LinkedHashMap<>();

    static {
        OWN_CHANGES.put("enable", new String[] {"enable", "1"});
        OWN_CHANGES.put("disable", new String[] {"enable", "0"});
        OWN_CHANGES.put("submit", new String[] {"status", "B"});
        OWN_CHANGES.put("audit", new String[] {"status", "C"});
        OWN_CHANGES.put("unaudit", new String[] {"status", "A"});
    }

    public static OperationResult execute(AbstractOperationServicePlugIn plugIn, String entityName, String operateKey,
        OperateOption option, DynamicObject... data) {
        return execute(plugIn, entityName, operateKey, option, Collections.emptyList(), data);
    }

    /**
     * Runs the operation; unique lists the groups of fields that the entity declares unique together,
     * which the platform checks after the plug-in's validators.
     */
    public static OperationResult execute(AbstractOperationServicePlugIn plugIn, String entityName, String operateKey,
        OperateOption option, List<List<String>> unique, DynamicObject... data) {
        OperationResult result = new OperationResult();
        plugIn.initialize(EntityMetadataCache.getDataEntityType(entityName), result);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);

        ExtendedDataEntity[] batch = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            batch[i] = new ExtendedDataEntity(data[i], i);
        }
        boolean[] failed = new boolean[data.length];
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.initialize(batch, operateKey, option);
            validator.validate();
            report(result, validator.getValidateResult(), failed);
        }
        for (List<String> fields : unique) {
            report(result, checkUnique(entityName, fields, data, failed), failed);
        }

        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed[i]) {
                rows.add(data[i]);
            }
        }
        DynamicObject[] passed = rows.toArray(new DynamicObject[0]);
        String[] change = OWN_CHANGES.get(operateKey);
        for (DynamicObject row : passed) {
            if (change != null) {
                row.set(change[0], change[1]);
            }
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operateKey, passed);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        // In this stub, the store loop and the two transaction events run without any database
        // transaction, so a throw from endOperationTransaction leaves rows already stored. The
        // platform runs this step inside one transaction that rolls back on failure.
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed));
        for (DynamicObject row : passed) {
            if ("delete".equals(operateKey)) {
                Database.remove(entityName, row.getLong("id"));
            } else {
                Database.store(entityName, row);
            }
        }
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(passed));
        // The platform raises afterExecuteOperationTransaction once the transaction commits; this
        // stub never calls it and goes straight from endOperationTransaction to onReturnOperation.
        plugIn.onReturnOperation(new ReturnOperationArgs(result));
        return result;
    }

    private static void report(OperationResult result, ValidateResult validateResult, boolean[] failed) {
        if (validateResult.getAllErrorInfo().isEmpty()) {
            return;
        }
        result.getValidateResult().getValidateErrors().add(validateResult);
        for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
            if (info.getLevel() != ErrorLevel.Warning) {
                failed[info.getRowIndex()] = true;
                result.setSuccess(false);
            }
        }
    }

    /** The platform's own check: no two rows (in the batch or stored, other id) share all the fields. */
    private static ValidateResult checkUnique(String entityName, List<String> fields, DynamicObject[] data,
        boolean[] failed) {
        GroupFieldsUniqueValidateResult validateResult = new GroupFieldsUniqueValidateResult(fields);
        List<DynamicObject> others = Database.rows(entityName);
        for (int i = 0; i < data.length; i++) {
            if (!failed[i]) {
                others.add(data[i]);
            }
        }
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            boolean clash = !failed[i] && others.stream()
                .anyMatch(other -> other != row && (row.getLong("id") == 0L || other.getLong("id") != row.getLong("id"))
                    && sameValues(row, other, fields));
            if (clash) {
                validateResult.getAllErrorInfo().add(new OperateErrorInfo(i, ErrorLevel.Error, "unique",
                    row.getString("number") + "：" + String.join("+", fields) + " 的值已存在。"));
            }
        }
        return validateResult;
    }

    private static boolean sameValues(DynamicObject row, DynamicObject other, List<String> fields) {
        return fields.stream().allMatch(field -> Objects.equals(idOrValue(row.get(field)), idOrValue(other.get(field))));
    }

    /** Runs one scenario file and prints the result and the database. */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        JsonObject scenario = JsonParser.parseString(
            new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonObject();
        String entityName = scenario.get("entity").getAsString();
        OperateOption option = new OperateOption();
        if (scenario.has("option")) {
            scenario.getAsJsonObject("option").entrySet().forEach(e -> option.setVariableValue(e.getKey(),
                e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        if (scenario.has("globals")) {
            scenario.getAsJsonObject("globals").entrySet().forEach(e -> GlobalParam.put(e.getKey(), toJava(e.getValue(), null)));
        }
        if (scenario.has("cache")) {
            scenario.getAsJsonObject("cache").entrySet().forEach(e -> DistributeSessionlessCache.put(e.getKey(),
                e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        List<List<String>> unique = new ArrayList<>();
        if (scenario.has("unique")) {
            scenario.getAsJsonArray("unique").forEach(group -> {
                List<String> fields = new ArrayList<>();
                group.getAsJsonArray().forEach(field -> fields.add(field.getAsString()));
                unique.add(fields);
            });
        }
        if (scenario.has("db")) {
            scenario.getAsJsonObject("db").entrySet().forEach(table -> table.getValue().getAsJsonArray()
                .forEach(row -> Database.store(table.getKey(), (DynamicObject) toJava(row, table.getKey()))));
        }
        List<DynamicObject> data = new ArrayList<>();
        scenario.getAsJsonArray("data").forEach(row -> data.add((DynamicObject) toJava(row, entityName)));
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class
            .forName(scenario.get("plugin").getAsString()).getDeclaredConstructor().newInstance();

        OperationResult result = execute(plugIn, entityName, scenario.get("operation").getAsString(), option, unique,
            data.toArray(new DynamicObject[0]));
        print(result, new PrintStream(System.out, true, "UTF-8"));
    }

    private static Object toJava(JsonElement element, String entityName) {
        if (element.isJsonObject()) {
            DynamicObject dy = new DynamicObject(entityName);
            element.getAsJsonObject().entrySet().forEach(e -> dy.set(e.getKey(), toJava(e.getValue(), null)));
            return dy;
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            element.getAsJsonArray().forEach(item -> rows.add((DynamicObject) toJava(item, null)));
            return rows;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : primitive.getAsBigDecimal();
        }
        return primitive.getAsString();
    }

    private static void print(OperationResult result, PrintStream out) {
        out.println("success: " + result.isSuccess());
        if (result.getMessage() != null) {
            out.println("message: " + result.getMessage());
        }
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                out.println("row " + info.getRowIndex() + " [" + info.getLevel() + "] " + info.getMessage());
            }
        }
        Map<String, Object> tables = new LinkedHashMap<>();
        Database.tables().forEach((name, rows) -> {
            List<Object> plain = new ArrayList<>();
            rows.forEach(row -> plain.add(toPlain(row)));
            tables.put(name, plain);
        });
        out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create().toJson(tables));
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((name, item) -> plain.put(name, toPlain(item)));
            return plain;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> plain = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> plain.add(toPlain(row)));
            return plain;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
