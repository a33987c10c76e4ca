/*
 * Stand-in for the platform's app-parameter service. Parameters are data: one stored row per
 * parameter in bos_appparameter ({"app": app id, "org": {"id": org}, "name": parameter, "value": value}).
 * Views are not kept (one per app), so the view type does not narrow the search. A parameter that
 * was never set gives null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {

    private static final String PARAMETER_ENTITY = "bos_appparameter";

    /** The stored value of the app's parameter for that org, or null when it was never set. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramName) {
        DynamicObject parameter = new HRBaseServiceHelper(PARAMETER_ENTITY).queryOne("value",
            new QFilter[] {new QFilter("app", "=", appId), new QFilter("org.id", "=", orgId),
                new QFilter("name", "=", paramName)});
        return parameter == null ? null : parameter.get("value");
    }
}
