/*
 * Holds the intent extra key under which slot ids travel as an int array.
 */
package app.yubikey

object SlotExtras {
    const val SLOT_ID_KEY = "SlotID"
}
