/*
 * Holds one shared Jackson ObjectMapper, built once in a static block, and two Date deserializers:
 * one for numeric epoch seconds and one for a fixed ISO 8601 text pattern.
 */
package ca.zalvorio.hattrick.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JacksonHelper {
    private static ObjectMapper sObjectMapper;
    static {
        sObjectMapper = new ObjectMapper();
    }

    private JacksonHelper() {
    }

    public static ObjectMapper getObjectMapper() {
        return sObjectMapper;
    }


    public static class EpochJsonDateDeserializer extends
            JsonDeserializer<Date> {
        private static final int MILLIS_PER_SECOND = 1000;
        public EpochJsonDateDeserializer() {
        }
        @Override
        public Date deserialize(JsonParser p, DeserializationContext ctx)
                throws IOException {
            // The JSON number is read as seconds and scaled to the milliseconds Date expects; for
            // example, 90 becomes 90000.
            return new Date(p.getLongValue() * MILLIS_PER_SECOND);
        }
    }

    public static class ISO8601JsonDateDeserializer extends
            JsonDeserializer<Date> {
        /**
         * The pattern has no zone field, so text is read in the device's default time zone.
         */
        private static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        public ISO8601JsonDateDeserializer() {
        }
        @Override
        public Date deserialize(JsonParser p, DeserializationContext ctx)
                throws IOException {
            // A new formatter is made on every call, since SimpleDateFormat keeps mutable parse
            // state and cannot be shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
                    Locale.ENGLISH);
            String iso8601JsonDate = p.getText();
            try {
                // parse reads from the start and ignores trailing text, so a suffix after the
                // milliseconds, such as a zone letter, does not fail.
                return sdf.parse(iso8601JsonDate);
            } catch (ParseException e) {
                // If invalid format, wrap in an exception..
                throw new RuntimeException(e);
            }
        }
    }
}
