/*
 * Hands callers the shared StatController singleton as a Controller.
 */
package com.velberia.support.stat.logic.control;

public class StatControllerFactory {

    public static Controller getStatController() {
        return StatController.getInstance();
    }
}
