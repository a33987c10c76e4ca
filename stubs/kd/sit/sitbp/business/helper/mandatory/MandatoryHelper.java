/*
 * Stand-in for the sit platform layer's check of mandatory fields.
 */
package kd.sit.sitbp.business.helper.mandatory;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.util.MultiLangHelper;

public class MandatoryHelper {

    /** The names of the fields that are null or blank, comma-joined; empty when all are filled. */
    public static StringJoiner checkMandatoryField(DynamicObject dy, List<String> fields) {
        StringJoiner missing = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
        for (String field : fields) {
            Object value = dy.get(field);
            if (value == null || value.toString().trim().isEmpty()) {
                missing.add(field);
            }
        }
        return missing;
    }
}
