// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
