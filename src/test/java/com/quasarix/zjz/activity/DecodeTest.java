/*
 * Runs one input through the static decode of four screens, so all four must agree.
 */
package com.quasarix.zjz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quasarix.zjz.activity.newVersion.ImageDetailNewActivity;
import com.quasarix.zjz.activity.newVersion.ImagePBResultNewActivity;
import com.quasarix.zjz.activity.newVersion.ImageResultNewActivity;

import org.junit.Test;

import java.util.List;
import java.util.function.UnaryOperator;

/** The screens' decoding of the photo service's \\uXXXX errmsg: escapes, bad hex, a short tail. */
public class DecodeTest {
    @Test
    public void everyScreenDecodesEscapesAndKeepsTheRest() {
        List<UnaryOperator<String>> decoders = List.of(ImageResultActivity::decode, ImageDetailNewActivity::decode,
                ImageResultNewActivity::decode, ImagePBResultNewActivity::decode);
        for (UnaryOperator<String> decode : decoders) {
            assertEquals("照片A\\uzz12 \\u12", decode.apply("\\u7167\\U7247\\u0041\\uzz12 \\u12"));
            // Null gives null, not an exception.
            assertNull(decode.apply(null));
        }
    }
}
