// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Container> {
    @Override
    protected Control newControl() { return new Container(); }
}
