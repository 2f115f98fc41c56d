// Stand-in for the host platform (kd.bos): the base of a record form's plug-in.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
