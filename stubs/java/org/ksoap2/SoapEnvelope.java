/*
 * Stand-in for ksoap2, which no registry serves: a SOAP 1.2 client with only the members that the
 * app calls, written from those calls.
 */
package org.ksoap2;

/**
 * A SOAP envelope: what goes out in its body and what came back.
 */
public class SoapEnvelope {

    public static final int VER12 = 120;
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    public String encodingStyle;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        if (version != VER12) {
            throw new IllegalArgumentException("only SOAP 1.2 is supported");
        }
        this.version = version;
    }
}
