package se.pelrabex.mt.osgi;

import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * The modelling main window as seen by the shell.
 */
public interface ModelingFrame {

    void setBinder(BinderImpl binder);
}
