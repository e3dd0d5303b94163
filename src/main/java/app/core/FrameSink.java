package app.core;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Evaluates channel equations: the arithmetic that turns the bytes of a device reply into a
 * channel's value. Fields are named equations (addField) or input fields (getField, a
 * ChannelStore that the reply bytes are written to); resolve reads an equation into a
 * SensorValue whose reading is the equation's value for the bytes last written.
 * <p>
 * The native library did this work (com.valrinia.nativeapi.jni: JniApiG with JniApiH as the
 * input field and JniApiF as the value); it is not in the source, so this is its plain Java
 * replacement for the equations that the code and the channel editor write: numbers, field
 * names, + - * /, parentheses, and bytesToUInt(field, offset, count) / bytesToInt(field, offset,
 * count) over an input field (big-endian). An equation that cannot be read throws IndexTriple
 * with the start of the part that failed, the index where reading stopped and the length.
 */
public final class FrameSink {
    private final HashMap<String, String> equations = new HashMap<>();
    private final HashMap<String, ChannelStore> inputs = new HashMap<>();

    public final void addField(String name, String equation) {
        this.equations.put(name, equation);
    }

    /**
     * The input field of that name; made on first use.
     */
    public final ChannelStore getField(String name) {
        ChannelStore store = this.inputs.get(name);
        if (store == null) {
            store = new ChannelStore();
            this.inputs.put(name, store);
        }
        return store;
    }

    public final SensorValue resolve(String equation) throws IndexTriple {
        return new SensorValue(new Parser(equation, new HashSet<String>()).parseAll());
    }

    private final class Parser {
        private final String text;
        private final HashSet<String> open;
        private int pos;

        Parser(String text, HashSet<String> open) {
            this.text = text != null ? text : "";
            this.open = open;
        }

        SensorValue.Reading parseAll() throws IndexTriple {
            SensorValue.Reading reading = sum();
            skipSpaces();
            if (this.pos < this.text.length()) {
                throw fail(this.pos);
            }
            return reading;
        }

        private SensorValue.Reading sum() throws IndexTriple {
            SensorValue.Reading left = product();
            while (true) {
                char op = peek();
                if (op != '+' && op != '-') {
                    return left;
                }
                this.pos++;
                final SensorValue.Reading a = left;
                final SensorValue.Reading b = product();
                left = op == '+' ? () -> a.value() + b.value() : () -> a.value() - b.value();
            }
        }

        private SensorValue.Reading product() throws IndexTriple {
            SensorValue.Reading left = unary();
            while (true) {
                char op = peek();
                if (op != '*' && op != '/') {
                    return left;
                }
                this.pos++;
                final SensorValue.Reading a = left;
                final SensorValue.Reading b = unary();
                left = op == '*' ? () -> a.value() * b.value() : () -> a.value() / b.value();
            }
        }

        private SensorValue.Reading unary() throws IndexTriple {
            char c = peek();
            if (c == '-' || c == '+') {
                this.pos++;
                final SensorValue.Reading a = unary();
                return c == '-' ? () -> -a.value() : a;
            }
            return primary();
        }

        private SensorValue.Reading primary() throws IndexTriple {
            char c = peek();
            int start = this.pos;
            if (c == '(') {
                this.pos++;
                SensorValue.Reading inner = sum();
                expect(')');
                return inner;
            }
            if (Character.isDigit(c) || c == '.') {
                while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
                    this.pos++;
                }
                try {
                    final double value = Double.parseDouble(this.text.substring(start, this.pos));
                    return () -> value;
                } catch (NumberFormatException e) {
                    throw fail(start);
                }
            }
            String name = name();
            if (name == null) {
                throw fail(start);
            }
            if (peek() == '(') {
                return function(name, start);
            }
            String equation = FrameSink.this.equations.get(name);
            // A field's equation is read in place; a field that refers back to itself cannot be read.
            if (equation == null || !this.open.add(name)) {
                throw fail(start);
            }
            try {
                return new Parser(equation, this.open).parseAll();
            } catch (IndexTriple e) {
                throw fail(start);
            } finally {
                this.open.remove(name);
            }
        }

        private SensorValue.Reading function(String name, int start) throws IndexTriple {
            boolean signed = name.equals("bytesToInt");
            if (!signed && !name.equals("bytesToUInt")) {
                throw fail(start);
            }
            this.pos++;
            skipSpaces();
            int fieldStart = this.pos;
            String field = name();
            if (field == null || !FrameSink.this.inputs.containsKey(field)) {
                throw fail(fieldStart);
            }
            final ChannelStore store = FrameSink.this.inputs.get(field);
            expect(',');
            final SensorValue.Reading offset = sum();
            expect(',');
            final SensorValue.Reading count = sum();
            expect(')');
            return () -> store.readNumber((int) offset.value(), (int) count.value(), signed);
        }

        private String name() {
            skipSpaces();
            int start = this.pos;
            while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_')) {
                if (this.pos == start && Character.isDigit(this.text.charAt(this.pos))) {
                    return null;
                }
                this.pos++;
            }
            return this.pos > start ? this.text.substring(start, this.pos) : null;
        }

        private void expect(char c) throws IndexTriple {
            if (peek() != c) {
                throw fail(this.pos);
            }
            this.pos++;
        }

        private char peek() {
            skipSpaces();
            return this.pos < this.text.length() ? this.text.charAt(this.pos) : '\0';
        }

        private void skipSpaces() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        private IndexTriple fail(int start) {
            return new IndexTriple(start, this.pos, this.text.length());
        }
    }
}
