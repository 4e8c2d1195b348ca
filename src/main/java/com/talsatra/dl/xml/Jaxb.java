package com.talsatra.dl.xml;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.bind.JAXB;

/**
 * Reads JAXB-annotated classes from XML.
 */
public final class Jaxb {
    private Jaxb() {}

    /**
     * Returns an unmarshaller into the given JAXB-annotated class.
     */
    public static <T> Unmarshaller<T> unmarshal(Class<T> type) {
        return new Unmarshaller<>(type);
    }

    /**
     * Unmarshals XML into instances of one class. Unreadable XML throws the unchecked
     * {@link javax.xml.bind.DataBindingException}.
     */
    public static final class Unmarshaller<T> {
        private final Class<T> type;

        private Unmarshaller(Class<T> type) {
            this.type = type;
        }

        public T from(InputStream is) {
            return JAXB.unmarshal(is, type);
        }

        public T from(String xml) {
            return JAXB.unmarshal(new StringReader(xml), type);
        }
    }
}
