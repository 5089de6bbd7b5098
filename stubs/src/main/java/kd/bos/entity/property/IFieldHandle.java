// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isMustInput();

    default boolean isImportable() {
        return true;
    }

    default boolean isExportable() {
        return true;
    }
}
