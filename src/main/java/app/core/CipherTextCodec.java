package app.core;

import com.fasterxml.jackson.annotation.JsonFormat;

import javax.crypto.Cipher;

public final class CipherTextCodec implements PathResolver {
    protected CipherTextCodec() {
    }

    /*
     * Derives a key from the two passwords and prepares one cipher in mode 1 and one in mode 2,
     * all through reflection. Any exception is wrapped in a RuntimeException.
     */
    public CipherTextCodec(byte[] secretKey, String keyPassword, String saltPassword) {
        try {
            try {
                String sourceName = _decodeString(29, 0, '\u83a5').intern();
                Object keySource;

                try {
                    Object[] sourceArgs = new Object[] { sourceName };
                    keySource = Class.forName(_decodeString(29, 29, '\u0000').intern()).getMethod(_decodeString(11, 58, '\u0000').intern(), String.class).invoke((String) null, sourceArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                char[] passwordChars = new StringBuilder().append(keyPassword).append(saltPassword).toString().toCharArray();
                Object keyInput;

                try {
                    Object[] keyInputArgs = new Object[]{passwordChars, secretKey, 1024, 256};
                    keyInput = Class.forName(_decodeString(28, 69, '\u0000').intern()).getDeclaredConstructor(char[].class, byte[].class, Integer.TYPE, Integer.TYPE).newInstance(keyInputArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                Object generatedKey;

                try {
                    Object[] generateArgs = new Object[]{keyInput};
                    generatedKey = Class.forName(_decodeString(29, 29, '\u0000').intern()).getMethod(_decodeString(14, 97, '\u48ff').intern(), Class.forName(_decodeString(26, 111, '\u0000').intern())).invoke(keySource, generateArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                Object keyBytes;

                try {
                    keyBytes = Class.forName(_decodeString(22, 137, '\u0000').intern()).getMethod(_decodeString(10, 159, '\udf02').intern(), (Class<?>[]) null).invoke(generatedKey, (Object[]) null);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                Object cipherKey;

                try {
                    String keyAlgorithm = _decodeString(3, 169, '\ud0dc').intern();
                    Object[] cipherKeyArgs = new Object[]{keyBytes, keyAlgorithm};
                    cipherKey = Class.forName(_decodeString(31, 172, '\uedcf').intern()).getDeclaredConstructor(byte[].class, String.class).newInstance(cipherKeyArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                Cipher encryptor;
                String cipherName = _decodeString(20, 203, '\u0000').intern();

                try {
                    Object[] encryptorArgs = new Object[] { cipherName };
                    encryptor = (Cipher) Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(11, 58, '\u0000').intern(), String.class).invoke((String) null, encryptorArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                this.encryptor = encryptor;
                Object encryptParams;

                try {
                    Object[] encryptParamsArgs = new Object[]{emptyBytes};
                    encryptParams = Class.forName(_decodeString(33, 242, '\u3a8a').intern()).getDeclaredConstructor(byte[].class).newInstance(encryptParamsArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                try {
                    Object[] encryptorInitArgs = new Object[]{Integer.valueOf(1), cipherKey, encryptParams};
                    Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(4, 275, '\u0000').intern(), Integer.TYPE, Class.forName(_decodeString(17, 279, '\u325c').intern()), Class.forName(_decodeString(41, 296, '\u0000').intern())).invoke(encryptor, encryptorInitArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();

                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                Cipher decryptor;
                String decryptorName = _decodeString(20, 203, '\u0000').intern();
                Object[] decryptorArgs = new Object[]{decryptorName};

                try {
                    decryptor = (Cipher) Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(11, 58, '\u0000').intern(), String.class).invoke((String) null, decryptorArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                this.decryptor = decryptor;
                Object decryptParams;

                try {
                    Object[] decryptParamsArgs = new Object[]{emptyBytes};
                    decryptParams = Class.forName(_decodeString(33, 242, '\u3a8a').intern()).getDeclaredConstructor(byte[].class).newInstance(decryptParamsArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }

                try {
                    Object[] decryptorInitArgs = new Object[]{Integer.valueOf(2), cipherKey, decryptParams};
                    Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(4, 275, '\u0000').intern(), Integer.TYPE, Class.forName(_decodeString(17, 279, '\u325c').intern()), Class.forName(_decodeString(41, 296, '\u0000').intern())).invoke(decryptor, decryptorInitArgs);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        throw cause;
                    }

                    throw error;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /*
     * Interface methods
     */
    @Override
    public final String resolvePath(String src, String salt) {
        try {
            if (src == null) {
                return null;
            } else {
                try {
                    byte[] cipher_src = (_decodeString(46, 337, '\u7d34').intern() + salt + src).getBytes(_decodeString(5, 383, '\u14e5').intern());
                    Cipher encryptor = this.encryptor;

                    try {
                        Object[] encryptArgs = new Object[]{cipher_src};
                        cipher_src = (byte[]) Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(7, 388, '\u3c10').intern(), byte[].class).invoke(encryptor, encryptArgs);
                    } catch (Throwable error) {
                        Throwable cause = error.getCause();
                        if (cause != null) {
                            throw cause;
                        }

                        throw error;
                    }

                    int base64Flag = CryptoUtil.KEY_ENCODE;
                    cipher_src = CryptoUtil.encodeBase64(cipher_src, 0, cipher_src.length, base64Flag);
                    return new String(cipher_src, 0, cipher_src.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final String resolveName(String src, String salt) {
        try {
            if (src == null) {
                return null;
            } else {
                try {
                    byte[] cipher_src = src.getBytes();
                    int base64Flag = CryptoUtil.KEY_DECODE;
                    cipher_src = CryptoUtil.decodeBase64(cipher_src, 0, cipher_src.length, base64Flag);
                    Cipher decryptor = this.decryptor;

                    try {
                        Object[] decryptArgs = new Object[]{cipher_src};
                        cipher_src = (byte[]) Class.forName(_decodeString(19, 223, '\u0000').intern()).getMethod(_decodeString(7, 388, '\u3c10').intern(), byte[].class).invoke(decryptor, decryptArgs);
                    } catch (Throwable error) {
                        Throwable cause = error.getCause();
                        if (cause != null) {
                            throw cause;
                        }

                        throw error;
                    }

                    String charsetName = _decodeString(5, 383, '\u14e5').intern();
                    String plain = new String(cipher_src, charsetName);
                    if (plain.indexOf(_decodeString(46, 337, '\u7d34').intern() + salt) != 0) {
                        throw new CryptoException();
                    } else {
                        return plain.substring(_decodeString(46, 337, '\u7d34').intern().length() + salt.length(), plain.length());
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    String separator = _decodeString(1, 395, '\u4d1a').intern();
                    String fullMessage = message + separator + src;
                    throw new CryptoException(fullMessage);
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /*
     * Character table and stamp used by _decodeString
     */
    private static char[] _jni_keys;
    private static long _jni_key_stamp;
    private static final byte[] emptyBytes;
    private Cipher encryptor;
    private Cipher decryptor;

    @JsonClass
    public static final class DoubleSerializer extends NumberSerializerBase {
        public static final DoubleSerializer INSTANCE = new DoubleSerializer();

        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serializeWithType(Object bean, JsonGenerator jgen, SerializerProvider prov, TypeSerializer typeSer) {
            jgen.writeNumber(((Double) bean).doubleValue());
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Double) value).doubleValue());
        }

        public DoubleSerializer() {
            super(Double.class, JsonParser.NumberType.DOUBLE, "number");
        }
    }

    @JsonClass
    public static final class FloatSerializer extends NumberSerializerBase {
        public static final FloatSerializer INSTANCE = new FloatSerializer();

        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Float) value).floatValue());
        }

        public FloatSerializer() {
            super(Float.class, JsonParser.NumberType.FLOAT, "number");
        }
    }

    @JsonClass
    public static final class LongSerializer extends NumberSerializerBase {
        public static final LongSerializer INSTANCE = new LongSerializer();

        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Long) value).longValue());
        }

        public LongSerializer() {
            super(Long.class, JsonParser.NumberType.LONG, "number");
        }
    }

    @JsonClass
    public static final class NumberSerializer extends NumberSerializerBase {
        public static final NumberSerializer INSTANCE = new NumberSerializer();

        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Number) value).intValue());
        }

        public NumberSerializer() {
            super(Number.class, JsonParser.NumberType.INT, "integer");
        }
    }

    @JsonClass
    public static final class IntegerSerializer extends NumberSerializerBase {
        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serializeWithType(Object bean, JsonGenerator jgen, SerializerProvider prov, TypeSerializer typeSer) {
            jgen.writeNumber(((Integer) bean).intValue());
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Integer) value).intValue());
        }

        public IntegerSerializer() {
            super(Integer.class, JsonParser.NumberType.INT, "integer");
        }
    }

    @JsonClass
    public static final class ShortSerializer extends NumberSerializerBase {
        public static final ShortSerializer INSTANCE = new ShortSerializer();

        @Override
        public final ValueSerializer createContextual(SerializerProvider prov, BeanProperty property) {
            return super.createContextual(prov, property);
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) {
            jgen.writeNumber(((Short) value).shortValue());
        }

        public ShortSerializer() {
            super(Short.class, JsonParser.NumberType.INT, "number");
        }
    }

    /*
     * Switches to the string serializer when the property's format asks for a string shape
     */
    public abstract static class NumberSerializerBase<T> extends StdScalarSerializer<T> implements ContextualSerializer {
        private JsonParser.NumberType _numberType;
        private String _schemaType;

        protected NumberSerializerBase(Class<T> cls, JsonParser.NumberType numberType, String schemaType) {
            super(cls);
            this._numberType = numberType;
            this._schemaType = schemaType;
        }

        @Override
        public ValueSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) {
            StdSerializer serializer = this;
            if (property != null) {
                JsonFormat.Value format = prov.getAnnotationIntrospector().findFormat(property.getMember());
                if (format != null) {
                    switch (format.shape) {
                        case STRING:
                            serializer = ToStringSerializer.instance;
                            break;
                        default:
                            break;
                    }
                }
            }
            return serializer;
        }
    }

    /*
     * Called from the static initializer
     */
    static void _init_statics() {
        _jni_keys = new char[] {};
        _jni_key_stamp = 9148785608956398566L;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    // Decodes len characters of the table starting at idx.
    private static String _decodeString(int len, int idx, char mask) {
        char[] buf = new char[len];

        for (int i = 0; i < len; ++i) {
            buf[i] = (char) (_jni_keys[idx + i] ^ i * _jni_key_stamp ^ mask);
        }

        return new String(buf);
    }

    static {
        _init_statics();
        emptyBytes = new byte[] {};
    }
}
