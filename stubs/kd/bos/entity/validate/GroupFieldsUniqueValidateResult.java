/*
 * Stand-in for the platform's result of its own check that a group of fields is unique.
 */
package kd.bos.entity.validate;

import java.util.List;

public class GroupFieldsUniqueValidateResult extends ValidateResult {

    private final List<String> fieldKeys;

    public GroupFieldsUniqueValidateResult(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
