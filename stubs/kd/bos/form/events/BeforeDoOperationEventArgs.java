// Stand-in for the host platform (kd.bos): before an operation runs; its source is the operation.
package kd.bos.form.events;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }
}
