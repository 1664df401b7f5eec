package galvovan.cli;

import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/**
 * Headless binder for the command line: there are no pages.
 */
class CLIBinder implements Binder {

    @Override
    public Page findPageByContent(Object content) {
        return null;
    }

    @Override
    public void closePage(Page page, boolean askToSave, Runnable afterClose) {
        if (afterClose != null) {
            afterClose.run();
        }
    }
}
