// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends kd.bos.metadata.entity.commonfield.Field<Object> {
}
