/*
 * Empty final class with no members, so it carries no behaviour.
 */
package com.dorderio.app.activity.main;

public final class DesignEditorPlaceholder {
}
