/*
 * Stand-in for the platform's bridge from an enum constant to its multi-language text: one text.
 */
package kd.bos.dataentity.resource;

public class MultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
