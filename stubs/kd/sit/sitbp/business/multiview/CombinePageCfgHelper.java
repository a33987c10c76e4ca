/*
 * Stand-in for the sit platform layer's multi-view schemes, stored as sitbp_combinepagecfg rows: a
 * belong country (belongcountry) and the pages they combine (entryentity rows, each with pagereg).
 */
package kd.sit.sitbp.business.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CombinePageCfgHelper {

    private static final String SCHEME_ENTITY = "sitbp_combinepagecfg";

    /** The belong country ids of the stored schemes that are audited (status C) and enabled. */
    public static Set<Long> getAlreadyUsedBelongCountries() {
        Set<Long> used = new HashSet<>();
        QFilter auditedAndEnabled = new QFilter("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject scheme : new HRBaseServiceHelper(SCHEME_ENTITY).query("belongcountry",
            new QFilter[] {auditedAndEnabled})) {
            if (scheme.getDynamicObject("belongcountry") != null) {
                used.add(scheme.getLong("belongcountry.id"));
            }
        }
        return used;
    }

    /** Page id → numbers of the stored schemes whose entries use that page; unused pages are absent. */
    public static Map<String, List<String>> getUsedPageRegIds(Set<String> pageRegIds) {
        Map<String, List<String>> used = new HashMap<>();
        for (DynamicObject scheme : new HRBaseServiceHelper(SCHEME_ENTITY).query("number,entryentity", null)) {
            Set<String> pages = new HashSet<>();
            scheme.getDynamicObjectCollection("entryentity").forEach(row -> pages.add(row.getString("pagereg.id")));
            pages.retainAll(pageRegIds);
            pages.forEach(page -> used.computeIfAbsent(page, key -> new ArrayList<>()).add(scheme.getString("number")));
        }
        return used;
    }
}
