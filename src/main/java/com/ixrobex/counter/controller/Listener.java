package com.ixrobex.counter.controller;

/**
 * A listener interface that defines how to interact with the main activity's controller.
 */

public interface Listener {
    /**
     * An enum of actions that are passed to Listeners.
     */
    enum Action {
        /**
         * Enum ordinals follow declaration order, so inserting a constant here shifts every later
         * ordinal. If ordinals are ever stored or compared, add new actions at the end of the
         * list.
         */
        COUNTER_RESET,
        COUNTER_DELETE,
        COUNTER_SET_SOFT_FOCUS,
        COUNTER_SET_HARD_FOCUS,
        COUNTER_SET_VALUE,
        COUNTER_SHARE,
        COUNTER_CONVERT_TO_TRACKER,
        COUNTER_CONVERT_TO_COUNTER,
        GROUP_RESET,
        GROUP_DELETE,
        GROUP_RENAME,
        GROUP_CLEAR,
        GROUP_SELECT,
        REQUEST_FEEDBACK,
        COUNTER_LIMIT_SET, COUNTER_LIMIT_REMOVE, GROUP_LIMIT_SET, GROUP_LIMIT_REMOVE, GROUP_SHARE, GROUP_CONVERT_TO_TRACKER, GROUP_CONVERT_TO_COUNTER
    }

    /**
     * An action method that all Listener objects must implement and provide code for.
     * @param action    the action that occurred
     * @param actionData    an object containing information about the action that occurred
     * @param index     an integer that typically specifies the position of a clicked view in its parent collection view
     */
    void onAction(Action action, Object actionData, int index);
}
