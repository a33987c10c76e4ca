/*
 * Stand-in for the platform's finding that a base-data row is referenced: the entity that refers to it.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final String refEntityName;

    public BaseDataCheckRefrenceResult(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    @Override
    public String toString() {
        return "referenced by " + refEntityName;
    }
}
