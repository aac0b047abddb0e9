/*
 * Fills an OptionsOSC1 with a file format, GPS info, an exposure bracket and an auto bracket
 * holding one parameter set. It writes the object with Java serialization and reads it back. The
 * read object is a new instance, so the equality check needs every nested type to be serializable
 * and to compare by value.
 */
package com.galvitro.thetalibrary.objects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

/** The camera options as the app hands them on, e.g. in an intent's extras. */
public class OptionsOSC1Test {

    @Test
    public void optionsWithNestedValuesSurviveJavaSerialization() throws Exception {
        OptionsOSC1 options = new OptionsOSC1();
        options.setFileFormat(new FileFormatObject("jpeg", 5376, 2688, null));
        options.setGpsInfo(new GpsInfoObject(35.0, 139.0, null, null, "WGS84"));
        options.setExposureBracket(new ExposureBracketObject(true));
        options.set_autoBracket(new AutoBracketObject(1,
                Collections.singletonList(new BracketParametersObject(1, 2.0f, 0.01, 100, 0f, "auto", null))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(options);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(options, in.readObject());
        }
    }
}
