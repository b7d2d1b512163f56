package com.solretia.mobi2gostorefrontapp.util;

/**
 * Base class of the parsers that read the loyalty servers' XML replies.
 */
public abstract class XmlParser {
}
