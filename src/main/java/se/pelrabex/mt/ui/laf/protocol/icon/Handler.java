package se.pelrabex.mt.ui.laf.protocol.icon;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** {@code icon:} handler found through {@code java.protocol.handler.pkgs}. */
public class Handler extends HiDpiIcon.IconHandler {
}
