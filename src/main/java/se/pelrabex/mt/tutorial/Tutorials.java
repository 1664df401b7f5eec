package se.pelrabex.mt.tutorial;

import galvovan.ApplicationProperties;

/**
 * Remembers, per user, which one-time hints were shown (application
 * properties "tutorial.&lt;NAME&gt;").
 */
public class Tutorials {

    public boolean shouldShow(Tutorial tutorial) {
        return !ApplicationProperties.getBoolean("tutorial." + tutorial.name(), false);
    }

    public void setBeenShown(Tutorial tutorial, boolean shown) {
        ApplicationProperties.setBoolean("tutorial." + tutorial.name(), shown);
        ApplicationProperties.storeProperties();
    }
}
