/*
 * Converts between Java values and JSON text through one Jackson mapper built once at class load.
 * The write methods produce compact or indented text. The read methods parse text and rebuild each
 * object and array as a HashMap or ArrayList. prettyPrint reindents existing JSON by copying its
 * tokens. All indented output goes through the same printer subclass, and Jackson write failures
 * surface as IllegalArgumentException.
 */
package org.cyrono.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JavaRestJson {
    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        SimpleModule module = new SimpleModule();
        // Jackson writes byte arrays as a Base64 string by default; this writes each signed byte
        // as a number instead, so {-1, 2} becomes [-1,2].
        module.addSerializer(byte[].class, new JsonSerializer<>() {
            public void serialize(byte[] value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
                generator.writeStartArray();
                for (byte item : value) generator.writeNumber(item);
                generator.writeEndArray();
            }
        });
        // Each char becomes its own one-character string, so {'a','b'} becomes ["a","b"] rather
        // than "ab".
        module.addSerializer(char[].class, new JsonSerializer<>() {
            public void serialize(char[] value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
                generator.writeStartArray();
                for (char item : value) generator.writeString(String.valueOf(item));
                generator.writeEndArray();
            }
        });
        // Boxed Double and Float values that are NaN or infinite are rejected rather than written
        // as tokens that JSON does not allow.
        module.addSerializer(Double.class, new JsonSerializer<>() {
            public void serialize(Double value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
                if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite JSON number");
                generator.writeNumber(value);
            }
        });
        module.addSerializer(Float.class, new JsonSerializer<>() {
            public void serialize(Float value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite JSON number");
                generator.writeNumber(value);
            }
        });

        // Textual dates are always rendered in UTC with a numeric offset such as +0000;
        // Locale.ROOT keeps the output independent of the JVM's default locale.
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Output escapes each non-ASCII character as a backslash-u escape with lowercase hex
        // digits. Input may have a trailing comma, as in [1,2,], or leading zeros, as in 007.
        // Fractions such as 1.5 are read as BigDecimal rather than Double.
        return JsonMapper.builder().addModule(module).defaultDateFormat(dates)
                .enable(JsonWriteFeature.ESCAPE_NON_ASCII)
                .disable(JsonWriteFeature.WRITE_HEX_UPPER_CASE, JsonWriteFeature.WRITE_NAN_AS_STRINGS)
                .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
                .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .build();
    }

    private JavaRestJson() { }

    /**
     * jsonValue wraps anything but a Map or List in a one-element list, so write(5) gives [5] and
     * write(null) gives [null].
     */
    public static String write(Object value) { return writeDirect(jsonValue(value), "Unable to encode JSON body"); }
    /**
     * Unlike write, this never wraps the value, but it rejects anything that is not a Map or
     * Collection, so a Set is accepted here and written as an array.
     */
    public static String writeContainer(Object value) {
        if (!(value instanceof Map) && !(value instanceof Collection)) throw new IllegalArgumentException("JSON container expected");
        return writeDirect(value, "Unable to encode JSON value");
    }
    /**
     * Indented form of write, with the same wrapping.
     */
    public static String prettyWrite(Object value) { return prettyWriteDirect(jsonValue(value)); }
    public static String prettyWriteContainer(Object value) {
        if (!(value instanceof Map) && !(value instanceof Collection)) throw new IllegalArgumentException("JSON container expected");
        return prettyWriteDirect(value);
    }

    /**
     * Reindents text without building objects, so key order is kept as given. Malformed input and
     * unsupported tokens both end as IllegalArgumentException.
     */
    public static String prettyPrint(String json) {
        try (JsonParser parser = MAPPER.getFactory().createParser(json)) {
            StringWriter output = new StringWriter();
            try (JsonGenerator generator = MAPPER.getFactory().createGenerator(output)) {
                generator.setPrettyPrinter(prettyPrinter());
                for (JsonToken token; (token = parser.nextToken()) != null;) {
                    switch (token) {
                        case START_OBJECT -> generator.writeStartObject();
                        case END_OBJECT -> generator.writeEndObject();
                        case START_ARRAY -> generator.writeStartArray();
                        case END_ARRAY -> generator.writeEndArray();
                        case FIELD_NAME -> generator.writeFieldName(parser.getCurrentName());
                        case VALUE_STRING -> generator.writeString(parser.getText());
                        // Numbers are copied from their source text, so 1.50 stays 1.50 and no
                        // precision is lost to conversion.
                        case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> generator.writeNumber(parser.getText());
                        case VALUE_TRUE -> generator.writeBoolean(true);
                        case VALUE_FALSE -> generator.writeBoolean(false);
                        case VALUE_NULL -> generator.writeNull();
                        // Any other token kind, such as an embedded object, is rejected rather
                        // than silently dropped.
                        default -> throw new IllegalArgumentException("Unsupported JSON token: " + token);
                    }
                }
            }
            // This is read only after the inner try has closed the generator, because closing
            // flushes its buffered output into the StringWriter.
            return output.toString();
        } catch (IOException error) {
            throw new IllegalArgumentException("Unable to pretty-print JSON", error);
        }
    }

    private static String writeDirect(Object value, String message) {
        try { return MAPPER.writeValueAsString(value); }
        catch (IOException error) { throw new IllegalArgumentException(message, error); }
    }

    private static String prettyWriteDirect(Object value) {
        try { return MAPPER.writer(prettyPrinter()).writeValueAsString(value); }
        catch (IOException error) { throw new IllegalArgumentException("Unable to pretty-print JSON", error); }
    }

    /**
     * A Set or an array is not a List, so it is also wrapped.
     */
    private static Object jsonValue(Object value) {
        return value instanceof Map || value instanceof List ? value : Collections.singletonList(value);
    }

    /**
     * Builds a fresh printer on every call. Objects and arrays both use four-space indents with
     * line feeds, so array elements also go on separate lines.
     */
    private static DefaultPrettyPrinter prettyPrinter() {
        CompatPrettyPrinter printer = new CompatPrettyPrinter();
        DefaultIndenter indenter = new DefaultIndenter("    ", "\n");
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);
        return printer;
    }

    // Empty containers are written across two indented lines; field separator is ": "
    private static final class CompatPrettyPrinter extends DefaultPrettyPrinter {
        private CompatPrettyPrinter() { }
        private CompatPrettyPrinter(CompatPrettyPrinter base) { super(base); }

        /**
         * Jackson asks the printer for a new instance for each output, and returning this subclass
         * keeps the overrides in those copies.
         */
        @Override public DefaultPrettyPrinter createInstance() { return new CompatPrettyPrinter(this); }
        /**
         * For an empty array, this undoes the nesting that writeStartArray added, then writes one
         * line at the inner depth and one at the outer depth. An empty top-level array therefore
         * comes out as "[", a line of four spaces, then "]", instead of "[ ]". The decrement keeps
         * later lines at the right depth.
         */
        @Override public void writeEndArray(JsonGenerator generator, int nrOfValues) throws IOException {
            if (nrOfValues == 0 && !_arrayIndenter.isInline()) {
                --_nesting;
                _arrayIndenter.writeIndentation(generator, _nesting + 1);
                _arrayIndenter.writeIndentation(generator, _nesting);
                generator.writeRaw(']');
            } else {
                super.writeEndArray(generator, nrOfValues);
            }
        }
        /**
         * Same layout for an empty object: "{", an indented blank line, then "}".
         */
        @Override public void writeEndObject(JsonGenerator generator, int nrOfEntries) throws IOException {
            if (nrOfEntries == 0 && !_objectIndenter.isInline()) {
                --_nesting;
                _objectIndenter.writeIndentation(generator, _nesting + 1);
                _objectIndenter.writeIndentation(generator, _nesting);
                generator.writeRaw('}');
            } else {
                super.writeEndObject(generator, nrOfEntries);
            }
        }
        /**
         * Gives "a": 1 in place of Jackson's default " : " separator.
         */
        @Override public void writeObjectFieldValueSeparator(JsonGenerator generator) throws IOException { generator.writeRaw(": "); }
    }

    /**
     * Accepts only an object or array at top level. The first non-blank character must be { or [,
     * so text of only whitespace fails here. The unstripped text is what gets parsed.
     */
    static Object read(String text) throws IOException {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Empty JSON text");
        String stripped = text.stripLeading();
        if (!(stripped.startsWith("{") || stripped.startsWith("["))) throw new IllegalArgumentException("Expected JSON object or array");
        return readValue(text);
    }

    /**
     * Any top-level value is allowed, so "5" yields an Integer and "1.5" a BigDecimal.
     */
    public static Object readValue(String text) throws IOException {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Empty JSON text");
        return responseContainers(MAPPER.readValue(text, Object.class));
    }
    /**
     * Recursively copies objects into HashMap and arrays into ArrayList, so the key order
     * Jackson's LinkedHashMap kept is lost. The String cast on keys holds for keys parsed from
     * JSON text, and scalars return unchanged.
     */
    private static Object responseContainers(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new HashMap<>();
            map.forEach((key, item) -> result.put((String) key, responseContainers(item)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(item -> result.add(responseContainers(item)));
            return result;
        }
        return value;
    }
}
