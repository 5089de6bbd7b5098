// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.plugin.args;

/** Arguments for masking sensitive fields; nothing is masked in this open system. */
public class SensitiveArgs {
    private final Object source;

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
