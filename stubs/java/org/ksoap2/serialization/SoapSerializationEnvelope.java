/*
 * Stand-in for ksoap2, which no registry serves: a SOAP 1.2 client with only the members that the
 * app calls, written from those calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the outgoing SoapObject as the body of a SOAP 1.2 envelope, in .NET style: its properties
 * are elements in its own namespace. Reads the reply's body back into SoapObjects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    public boolean implicitTypes;
    private boolean addAdornments;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * The result element of the reply, or null when it is empty; a fault in the reply is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.propertyValues.isEmpty()) {
            return null;
        }
        Object result = response.propertyValues.get(0);
        boolean empty = result instanceof SoapObject ? ((SoapObject) result).propertyValues.isEmpty()
                : result == null || result.toString().isEmpty();
        return empty ? null : result;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV2003).append("\"")
                .append(addAdornments ? " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" : ">")
                .append("<soap:Body>");
        writeElement(xml, (SoapObject) bodyOut, "");
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    private void writeElement(StringBuilder xml, SoapObject object, String parentNamespace) {
        String namespace = object.getNamespace() == null || object.getNamespace().isEmpty()
                ? parentNamespace : object.getNamespace();
        xml.append('<').append(object.getName());
        if (!namespace.equals(parentNamespace)) {
            xml.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        xml.append('>');
        for (int i = 0; i < object.propertyNames.size(); i++) {
            Object value = object.propertyValues.get(i);
            if (value instanceof SoapObject) {
                writeElement(xml, (SoapObject) value, namespace);
            } else if (value == null) {
                xml.append('<').append(object.propertyNames.get(i))
                        .append(addAdornments ? " xsi:nil=\"true\"/>" : "/>");
            } else {
                xml.append('<').append(object.propertyNames.get(i)).append('>').append(escape(value.toString()))
                        .append("</").append(object.propertyNames.get(i)).append('>');
            }
        }
        xml.append("</").append(object.getName()).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads a reply: bodyIn becomes the body's first element as a SoapObject, or a SoapFault.
     */
    public void parse(String xml) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("the reply is not XML: " + e.getMessage());
        }
        Element body = child(envelope, "Body");
        if (!ENV2003.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())
                || body == null) {
            throw new IOException("the reply is not a SOAP 1.2 envelope");
        }
        Element content = child(body, null);
        if (content != null && ENV2003.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element reason = child(content, "Reason");
            bodyIn = new SoapFault(reason == null ? content.getTextContent().trim() : reason.getTextContent().trim());
        } else {
            bodyIn = content == null ? null : toSoapObject(content);
        }
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(),
                element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element property = (Element) node;
                object.addProperty(property.getLocalName(),
                        child(property, null) != null ? toSoapObject(property) : property.getTextContent());
            }
        }
        return object;
    }

    /**
     * The first child element with that local name, or the first child element when name is null.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
