/*
 * Stand-in for the HR platform's call of another app's micro-service. Only the hbss service that
 * records which legal entities audited payers use is served: audit adds each payer's legal entity,
 * unaudit removes it, and a payer without a legal entity is refused.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;

public class HRMServiceHelper {

    private static final Set<Long> USED_LAW_ENTITIES = new TreeSet<>();

    /** The legal entities the hbss service has on record as used. */
    public static synchronized Set<Long> getUsedLawEntities() {
        return new TreeSet<>(USED_LAW_ENTITIES);
    }

    public static synchronized void clear() {
        USED_LAW_ENTITIES.clear();
    }

    public static synchronized Object invokeBizService(String cloudId, String appId, String serviceName,
        String methodName, Object... args) {
        if (!"hbss".equals(appId) || !"relLawEntity".equals(methodName)) {
            throw new IllegalStateException("no such service: " + cloudId + "/" + appId + "/" + serviceName + "."
                + methodName);
        }
        String opKey = (String) args[1];
        DynamicObject[] payers = (DynamicObject[]) args[2];
        for (DynamicObject payer : payers) {
            if (payer.getDynamicObject("lawentity") == null) {
                throw new IllegalArgumentException("payer " + payer.getString("number") + " has no legal entity");
            }
        }
        for (DynamicObject payer : payers) {
            long lawEntityId = payer.getLong("lawentity.id");
            if ("audit".equals(opKey)) {
                USED_LAW_ENTITIES.add(lawEntityId);
            } else if ("unaudit".equals(opKey)) {
                USED_LAW_ENTITIES.remove(lawEntityId);
            }
        }
        return null;
    }
}
