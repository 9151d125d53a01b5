/*
 * Holds a contact type label and its value for a message.
 */
package com.aldeno.ostrzegator;

class MessageContact {

    String typ;
    String contact;

    MessageContact() { }

    MessageContact(MessageContact mc) {
        typ = mc.typ;
        contact = mc.contact;
    }
}
