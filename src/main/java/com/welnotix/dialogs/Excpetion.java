/*
 * Declares a package-private checked throwable type with no added members.
 */
package com.welnotix.dialogs;

class Excpetion extends Throwable {
}
