// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.form;

public interface IFormController {
    /** Calls registerListener of the form's plug-ins again (after a view is restored). */
    void registerListener();
}
