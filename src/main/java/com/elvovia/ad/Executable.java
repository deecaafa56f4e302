/*
 * Declares a single action with no arguments and no result.
 */
package com.elvovia.ad;

interface Executable {
    void execute();
}
