/*
 * Stand-in for ksoap2, which no registry serves: a SOAP 1.2 client with only the members that the
 * app calls, written from those calls.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A fault that the server sent back; its message is the fault's reason text.
 */
public class SoapFault extends IOException {

    public SoapFault(String reason) {
        super(reason);
    }
}
