/*
 * Stand-in for the HR platform's call of another app's micro-service. Only the hbss service that
 * records which legal entities audited payers use is served: audit records each payer's legal entity
 * (a payer without one has nothing to record), unaudit removes the records of the payers. One legal
 * entity serves one payer: an audit whose legal entity is on record for another payer, in the batch or
 * from an earlier audit, is refused and records nothing.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;

public class HRMServiceHelper {

    /** Legal entity id to the id of the payer that uses it. */
    private static final Map<Long, Long> PAYER_OF_LAW_ENTITY = new TreeMap<>();

    /** The legal entities the hbss service has on record as used. */
    public static synchronized Set<Long> getUsedLawEntities() {
        return new TreeSet<>(PAYER_OF_LAW_ENTITY.keySet());
    }

    public static synchronized void clear() {
        PAYER_OF_LAW_ENTITY.clear();
    }

    public static synchronized Object invokeBizService(String cloudId, String appId, String serviceName,
        String methodName, Object... args) {
        if (!"hbss".equals(appId) || !"relLawEntity".equals(methodName)) {
            throw new IllegalStateException("no such service: " + cloudId + "/" + appId + "/" + serviceName + "."
                + methodName);
        }
        String opKey = (String) args[1];
        DynamicObject[] payers = (DynamicObject[]) args[2];
        if ("unaudit".equals(opKey)) {
            for (DynamicObject payer : payers) {
                PAYER_OF_LAW_ENTITY.values().removeIf(Long.valueOf(payer.getLong("id"))::equals);
            }
        } else if ("audit".equals(opKey)) {
            Map<Long, Long> recorded = new TreeMap<>(PAYER_OF_LAW_ENTITY);
            for (DynamicObject payer : payers) {
                if (payer.getDynamicObject("lawentity") == null) {
                    continue;
                }
                long payerId = payer.getLong("id");
                long lawEntityId = payer.getLong("lawentity.id");
                Long user = recorded.putIfAbsent(lawEntityId, payerId);
                if (user != null && user != payerId) {
                    throw new IllegalArgumentException("legal entity " + lawEntityId + " of payer "
                        + payer.getString("number") + " is already used by payer " + user);
                }
            }
            PAYER_OF_LAW_ENTITY.putAll(recorded);
        }
        return null;
    }
}
