// Stand-in for the host platform (kd.bos): the control of a reference field, with its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final BasedataProp property;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private boolean mustInput;

    public BasedataEdit(BasedataProp property) {
        super(property.getName());
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The user opens the picker on a row; the event tells whether it was refused and what it would list. */
    public BeforeF7SelectEvent openPicker(int row) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property.getRefEntity());
        list.setBillFormId(property.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, list);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
