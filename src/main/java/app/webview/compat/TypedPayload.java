/*
 * Holds one message payload, either a string or a byte array, with its type recorded at
 * construction as dataType. getString() checks that tag first and throws IllegalStateException
 * naming both types when the payload holds bytes. Byte data must not be null, while string data
 * may be null.
 */
package app.webview.compat;

import java.util.Objects;

import app.webview.compat.d_2;

/**
 * Message payload holding either a string or a byte array.
 */
public class TypedPayload {
    // Data representation type
    public static final int STRING_DATA = 0;
    public static final int BYTE_ARRAY_BUFFER_DATA = 1;

    private final int dataType;
    private final d_2[] accessors;

    private final String stringData;
    private final byte[] byteData;

    // Readable name of a data type, used in error messages.
    private String typeName(int type) {
        switch (type) {
            case STRING_DATA:
                return "String";
            case BYTE_ARRAY_BUFFER_DATA:
                return "ArrayBuffer";
        }
        return "Unknown";
    }

    private void checkDataType(int requestedBufferType) {
        // For example, calling getString() on a byte payload throws "String expected, but got
        // ArrayBuffer"; the wording has the two names swapped.
        if (requestedBufferType != dataType)
            throw new IllegalStateException("Wrong data accessor type detected. "
                    + typeName(dataType) + " expected, but got "
                    + typeName(requestedBufferType));
    }

    public String getString() {
        checkDataType(STRING_DATA);
        return stringData;
    }

    public TypedPayload(String stringData, d_2[] accessors) {
        this.stringData = stringData;
        byteData = null;
        dataType = STRING_DATA;
        this.accessors = accessors;
    }

    public TypedPayload(byte[] byteData, d_2[] accessors) {
        // A null array throws NullPointerException here, before any field is set.
        this.byteData = Objects.requireNonNull(byteData);
        stringData = null;
        dataType = BYTE_ARRAY_BUFFER_DATA;
        this.accessors = accessors;
    }
}
