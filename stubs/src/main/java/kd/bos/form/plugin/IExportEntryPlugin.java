// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.plugin;

/** Marker of the host's entry-export plug-ins. */
public interface IExportEntryPlugin {
}
