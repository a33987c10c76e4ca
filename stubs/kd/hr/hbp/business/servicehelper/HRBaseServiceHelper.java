/*
 * Stand-in for the HR platform's data access of one entity, over the in-memory database. The field
 * list of a query is not applied: every matching row comes back whole.
 */
package kd.hr.hbp.business.servicehelper;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Database.rows(entityName).stream().filter(row -> QFilter.testAll(row, filters))
            .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("id", new QFilter("id", "=", pk));
    }

    public boolean isExists(QFilter filter) {
        return queryOne("id", filter) != null;
    }

    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Database.store(entityName, row);
        }
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }
}
