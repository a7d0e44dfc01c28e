/*
 * Declares a public class with no fields or methods of its own.
 */
package com.tortafen.utility.navi;

public class NaviHelper {
}
